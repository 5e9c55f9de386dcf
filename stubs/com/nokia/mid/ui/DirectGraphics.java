// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the two calls the
// game makes, drawn for real through a MIDP Graphics as ARGB images, which MIDP clips to the
// Graphics clip and blends by their alpha.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int TYPE_USHORT_444_RGB = 444;
	public static final int TYPE_USHORT_4444_ARGB = 4444;
	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/**
	 * Draws 16-bit pixels with four bits a channel: format 444 is 0x0RGB and opaque, format 4444
	 * is 0xARGB and uses its alpha when transparency is true. Manipulation FLIP_HORIZONTAL mirrors
	 * the picture.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format)
	{
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				// Only FLIP_HORIZONTAL is applied; the Nokia API also flips vertically and
				// rotates, which this stub ignores.
				int p = pixels[offset + row * scanlength + ((manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col)];
				int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12 & 15) * 17 : 255;
				argb[row * width + col] = alpha << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
			}
		}
		draw(argb, x, y, width, height);
	}

	/**
	 * Fills a triangle in an 0xAARRGGBB colour, blended by its alpha.
	 */
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
	{
		int left = Math.max(Math.min(x1, Math.min(x2, x3)), g.getClipX());
		int top = Math.max(Math.min(y1, Math.min(y2, y3)), g.getClipY());
		int right = Math.min(Math.max(x1, Math.max(x2, x3)), g.getClipX() + g.getClipWidth() - 1);
		int bottom = Math.min(Math.max(y1, Math.max(y2, y3)), g.getClipY() + g.getClipHeight() - 1);
		if (left > right || top > bottom)
			return;
		int width = right - left + 1;
		int height = bottom - top + 1;
		int[] argb = new int[width * height];
		for (int y = top; y <= bottom; y++)
		{
			for (int x = left; x <= right; x++)
			{
				// A point is inside when it lies on the same side of all three edges.
				int e1 = (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
				int e2 = (x3 - x2) * (y - y2) - (y3 - y2) * (x - x2);
				int e3 = (x1 - x3) * (y - y3) - (y1 - y3) * (x - x3);
				if (e1 >= 0 && e2 >= 0 && e3 >= 0 || e1 <= 0 && e2 <= 0 && e3 <= 0)
					argb[(y - top) * width + x - left] = argbColor;
			}
		}
		draw(argb, left, top, width, height);
	}

	private void draw(int[] argb, int x, int y, int width, int height)
	{
		if (width > 0 && height > 0)
			g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
