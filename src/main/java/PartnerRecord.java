public class PartnerRecord extends StatBuff
{
	public PartnerRecord(int i, int j)
	{
		partnerId = i;
		type = i;
		kind = i;
		deputySerial = j;
	}

	int partnerId;
	int deputySerial;
}
