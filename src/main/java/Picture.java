/**
 * A picture in 16-bit pixels (0xARGB or 0x0RGB, four bits a channel), row by row.
 */
class Picture
{
	/**
	 * Holds width * height entries, row after row; the full-screen menu picture has 96 * 65.
	 */
	short[] pixels;
	short width;
	short height;
	short anchor;
}
