// Stand-in for a Play services connection type, only named as a constructor parameter.
package com.google.android.gms.common.api.internal

interface i_2
