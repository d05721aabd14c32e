/**
 * Holds one option entry: a name, an array of labels, an array of values and a Unit handler, all
 * stored as passed.
 */
public class OptionItem extends Token {

    String name;
    String[] optionLabels;
    int[] optionValues;
    Unit handler;

    OptionItem(int id, String name, String[] optionLabels, Unit handler, int[] optionValues) {
        super(id);
        this.name = "";
        this.optionLabels = null;
        this.name = name;
        this.optionLabels = optionLabels;
        this.handler = handler;
        this.optionValues = optionValues;
    }
}
