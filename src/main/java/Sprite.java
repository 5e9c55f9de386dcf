/**
 * One drawn object: a car or a roadside object, linked into a depth bucket while drawing.
 */
class Sprite
{
	/**
	 * In map units shifted left by 8, as RulesTest places cars.
	 */
	int x;
	int y;
	Sprite next;
	short picBase;
	byte frameIndex;
	short pictureIndex;
	short screenX;
	short screenY;
	int flip;
}
