/*
 * Token that carries an id, a Vector of entries and a Unit listener.
 */
import java.util.Vector;

public class ItemListMenu extends Token {
	Vector entries = null;
	Unit listener = null;

	ItemListMenu(int id, Vector entries, Unit listener)
	{
		super(id);
		this.entries = entries;
		this.listener = listener;
	}
}
