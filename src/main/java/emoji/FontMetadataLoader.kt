/*
 * Pairs an Android Context with the FontQuery describing the font to fetch.
 */
package emoji

import android.content.Context
import fonts.FontQuery

class FontMetadataLoader(val context: Context, val request: FontQuery)
