/**
 * A StatBuff with its kind set at construction, plus a deputy serial.
 */
public class PartnerRecord extends StatBuff
{
	public PartnerRecord(int i, int j)
	{
		kind = i;
		deputySerial = j;
	}

	int deputySerial;
}
