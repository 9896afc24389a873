/*
 * Implements b_2 with both a methods left empty, so every call it receives does nothing.
 */
package com.karumi.dexter.a.a;

import com.karumi.dexter.a.e;
import com.karumi.dexter.i;
import com.karumi.dexter.k;

import java.util.List;

public class a_2
  implements b_2
{
  @Override
  public void a(i i) {}
  
  @Override
  public void a(List<e> list, k k) {}
}
