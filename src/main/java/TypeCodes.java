/**
 * Named byte constants for kind codes, all in the range 0 to 14.
 */
public interface TypeCodes
{
	byte kindNone = 0;
	byte kindOne = 1;
	byte kindTwo = 2;
	byte kindThree = 3;
	byte kindFive = 5;
	byte kindSix = 6;
	byte kindEleven = 11;
	byte kindTwelve = 12;
	byte kindThirteen = 13;
	byte kindFourteen = 14;
	byte kindFour = 4;
	byte kindSeven = 7;
	byte kindNine = 9;
	byte kindTen = 10;
}
