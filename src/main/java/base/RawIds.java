package base;

import com.gmail.aosoan.ciisaa.R;

public abstract class RawIds {
	public static int OVERFLOW_TYPEFACE = R.raw.overflow_typeface;
}
