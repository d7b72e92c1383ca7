/*
 * Holds the FontMetadataLoader given at construction and nothing else.
 */
package emoji

class FontEmojiConfig(val loader: FontMetadataLoader)
