/*
 * Fixed colour sets built once from packed RGB integers.
 */
package lmu.utils.plotting;

import java.awt.Color;

/**
 * The qualitative colour sets Set1, Set2 and Set3 of ColorBrewer.
 */
public class ColorPalettes {
	public static final Color[] Set1 = colors(0xE41A1C, 0x377EB8, 0x4DAF4A, 0x984EA3, 0xFF7F00, 0xFFFF33, 0xA65628, 0xF781BF, 0x999999);
	public static final Color[] Set2 = colors(0x66C2A5, 0xFC8D62, 0x8DA0CB, 0xE78AC3, 0xA6D854, 0xFFD92F, 0xE5C494, 0xB3B3B3);
	public static final Color[] Set3 = colors(0x8DD3C7, 0xFFFFB3, 0xBEBADA, 0xFB8072, 0x80B1D3, 0xFDB462, 0xB3DE69, 0xFCCDE5, 0xD9D9D9,
			0xBC80BD, 0xCCEBC5, 0xFFED6F);

	/**
	 * new Color(int) reads the low 24 bits as red, green and blue and makes the colour fully
	 * opaque
	 */
	static Color[] colors(int... rgb) {
		Color[] rv = new Color[rgb.length];
		for (int i = 0; i < rgb.length; i++)
			rv[i] = new Color(rgb[i]);
		return rv;
	}
}
