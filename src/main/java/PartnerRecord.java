public class PartnerRecord extends StatBuff
{
	public PartnerRecord(int i, int j)
	{
		partnerId = i;
		type = i;
		kind = i;
		level = j;
	}

	int partnerId;
	int level;
}
