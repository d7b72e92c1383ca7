/*
 * Overrides getSignatures to use the GET_SIGNING_CERTIFICATES flag. A null signingInfo gives an
 * empty array, and an unknown package name throws NameNotFoundException.
 */
package emoji

import android.content.pm.PackageManager
import android.content.pm.Signature
import helpers.SignatureHelper

/** Reads the signatures through signingInfo, from API 28 on. */
class SignatureHelperV28(kind: Int) : SignatureHelper(kind) {
    @Throws(PackageManager.NameNotFoundException::class)
    override fun getSignatures(pm: PackageManager, packageName: String): Array<Signature> =
        pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
            ?: emptyArray()
}
