/*
 * Wraps a dn delegate that is first passed to c.a and then stored; the three nested classes have
 * no members.
 */
package com.google.firebase.a;

import com.google.android.gms.internal.dn;

public final class a_2
{
  private final dn a;
  
  public a_2(dn delegate)
  {
    com.google.android.gms.common.internal.c.a(delegate);
    a = delegate;
  }
  
  public static class c {}
  
  public static class b_2 {}
  
  public static class a_3 {}
}
