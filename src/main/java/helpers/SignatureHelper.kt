/*
 * Base signature reader using the older GET_SIGNATURES flag, where a null signatures array becomes
 * empty. SignatureHelperV28 overrides getSignatures for API 28 on.
 */
package helpers

import android.content.pm.PackageManager
import android.content.pm.Signature

/** Reads a package's signatures. */
open class SignatureHelper(val kind: Int) {
    @Suppress("DEPRECATION")
    @Throws(PackageManager.NameNotFoundException::class)
    open fun getSignatures(pm: PackageManager, packageName: String): Array<Signature> =
        pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
}
