package base;

import com.gmail.aosoan.ciisaa.R;

public abstract class Strings {
	public static int FailureToReadRss = R.string.FailureToReadRss;
}
