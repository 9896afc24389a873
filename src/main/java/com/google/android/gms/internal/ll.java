/*
 * Holds a drawable, a URI and a scale value fixed at construction and returns them from the
 * overridden a, b and c. The drawable is not returned directly: a passes it to b_2.a and returns
 * that result.
 */
package com.google.android.gms.internal;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;

@rb
public class ll
  extends lw.a_2
{
  private final Drawable a;
  private final Uri b;
  private final double c;
  
  public ll(Drawable drawable, Uri uri, double scale)
  {
    a = drawable;
    b = uri;
    c = scale;
  }
  
  @Override
  public com.google.android.gms.b.a_2 a()
    throws RemoteException
  {
    return com.google.android.gms.b.b_2.a(a);
  }
  
  @Override
  public Uri b()
    throws RemoteException
  {
    return b;
  }
  
  @Override
  public double c()
  {
    return c;
  }
}
