public class Span extends Token
{
	Span(int i, int j, int k, int l, int height)
	{
		super(i);
		spanWidth = 0;
		spanHeight = 0;
		columnIndex = j;
		rowIndex = k;
		spanWidth = l;
		spanHeight = height;
	}

	int columnIndex;
	int rowIndex;
	int spanWidth;
	int spanHeight;
}
