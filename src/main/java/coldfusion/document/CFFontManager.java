/*
 * Supplies font faces to the renderer, with results held in a soft cache keyed by family name and
 * style. On a cache miss, fetch builds an AWT font when the JVM knows the family. Otherwise it
 * looks up a font file path and loads that file if it ends in .ttf or .ttc, and falls back to
 * Serif in every other case. Every face is created at the shared FontPointSize.
 */
package coldfusion.document;

import coldfusion.log.CFLogs;
import coldfusion.util.SoftCache;

import com.lowagie.text.FontFactory;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import macromedia.fonts.FontFace;
import macromedia.fonts.FontManager;

public class CFFontManager extends FontManager
{
	/**
	 * A mutable static read each time a face is built; changing it affects only faces created
	 * afterwards, since cached faces keep their size.
	 */
	public static int FontPointSize = 20;

	public static boolean isUsableFont(String fontName) {
		boolean rc = false;

		if (fontName != null) {
			int dotPosition = fontName.lastIndexOf('.');
			String fileExtension = null;
			// Requiring the dot past position 0 rejects names that are only an extension:
			// "x/arial.TTF" passes, while ".ttf" and null fail.
			if (dotPosition > 0) {
				fileExtension = fontName.substring(dotPosition);
				if (fileExtension.equalsIgnoreCase(".ttf") || fileExtension.equalsIgnoreCase(".ttc")) {
					rc = true;
				}
			}
		}
		return rc;
	}

	// Cache fonts and replace fonts that are not usable TrueType files with Serif.
	static class FontFaceCache extends SoftCache
	{
		protected Object fetch(Object key)	{
			FontKey font = (FontKey) key;
			String family = font.familyName;
			int style = font.style;
			FontFace f = null;
			Font awtFont = null;

			awtFont = new Font(family, style, CFFontManager.FontPointSize);
			// AWT swaps in a fallback family for an unknown name, so a family mismatch means the
			// JVM does not have the requested font.
			if (awtFont.getFamily().equalsIgnoreCase(family)) {
				return new CFFontFace(awtFont);
			} else {
				String path = FontFactoryExt.getFontPath(family, style);
				if (path != null) {
					// Only the text before the first comma is kept, so "fonts/x.ttc,1" becomes
					// "fonts/x.ttc".
					int index = path.indexOf(",");
					if (index > 0) {
						path = path.substring(0, index);
					}
				}
				if (!CFFontManager.isUsableFont(path)) {
					awtFont = new Font("Serif", style, CFFontManager.FontPointSize);
					return new CFFontFace(awtFont);
				}
				try {
					File fontFile = new File(path);
					f = getFontFaceEntryFromLocation(fontFile.toURL(), style);
				} catch (Exception e) {
					CFLogs.SERVER_LOG.error(e);
					awtFont = new Font("Serif", style, CFFontManager.FontPointSize);
					f = new CFFontFace(awtFont);
				}
			}
			return f;
		}
	}

	static class FontKey
	{
		String familyName;
		int style;

		FontKey(String familyName, int style) {
			this.familyName = familyName;
			this.style = style;
		}

		public int hashCode() {
			// Consistent with equals, since equal fields give the same string; "Arial" with style
			// 1 hashes "Arial1".
			return (familyName + String.valueOf(style)).hashCode();
		}

		public boolean equals(Object o) {
			if (o instanceof FontKey) {
				FontKey key = (FontKey) o;
				return familyName.equals(key.familyName) && style == key.style;
			}
			return false;
		}
	}

	/**
	 * A single static cache is shared by every CFFontManager instance.
	 */
	static FontFaceCache fontCache = new FontFaceCache();

	public FontFace getEntryFromSystem(String family, int style) {
		return (FontFace) fontCache.get(new FontKey(family, style));
	}


	public FontFace getEntryFromLocation(URL location, int style) {
		return getFontFaceEntryFromLocation(location, style);
	}


	static FontFace getFontFaceEntryFromLocation(URL location, int style) {
		InputStream is = null;
		try {
			if (location != null && (location instanceof URL)) {
				URL url = location;
				if (url.getProtocol().toLowerCase().indexOf("file") > -1) {
					File f = new File(url.getFile());
					is = new FileInputStream(f);
				}
				else {
					is = url.openStream();
				}
			}
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}

		Font font = null;
		// A null stream is allowed as a resource here. Every failure is logged rather than thrown,
		// so the caller always gets a CFFontFace, which wraps null when the font could not be
		// read.
		try (InputStream in = is) {
			font = Font.createFont(Font.TRUETYPE_FONT, in);
			font = font.deriveFont(style, CFFontManager.FontPointSize);
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}

		return new CFFontFace(font);
	}

	public void initialize(Properties properties) {
		// Intentionally blank
	}
}
