/**
 * A tile's source rectangle in a tileset plus its flipX and flipY values.
 */
public class TileDef
{
	public TileDef()
	{
	}

	int tileId;
	int tilesetId;
	int srcX;
	int srcY;
	int srcWidth;
	int srcHeight;
	int flipX;
	int flipY;
}
