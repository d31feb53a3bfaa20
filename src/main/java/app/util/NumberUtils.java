package app.util;

import android.content.Context;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * @ClassName: NumberUtils
 * @Description: Utilities for double number
 */
public class NumberUtils {

	/**
	 * @Title: safeDivide
	 * @Description: a method dealing with dividing by zero; returns 0 unless both values are positive
	 */
	public static double safeDivide(double dividend,double divider){
		if(dividend <= 0 || divider<=0){
			return 0;
		}

		return dividend/divider;
	}

	/**
	 * @Title: parsePercentToInt
	 * @Description: call formatPercent() without the % symbol and parse the result as an int
	 */
	public static int parsePercentToInt(double mValue, int decimals){
		return (int) Double.parseDouble(NumberUtils.formatPercent(mValue, decimals, false).replace(",", ""));
	}

	public static String formatPercent(double mValue, int decimals, boolean retainPercentSymbol ){
		NumberFormat nf = NumberFormat.getPercentInstance(Locale.US);
		nf.setRoundingMode(RoundingMode.FLOOR);

		if(decimals > 0){
			nf.setMaximumFractionDigits(decimals);
			nf.setMinimumFractionDigits(decimals);
		}else{
			nf.setParseIntegerOnly(true);
		}

		String output = nf.format(mValue);
		if(!retainPercentSymbol){

			output =  output.replace("%", "");
		}
		return output;
	}

	/**
	 * @param str
	 *        --> number string in the format of the default locale
	 * @return the parsed value, or -1 if it cannot be parsed
	 */
	public static double parseLocalDouble(String str){
		NumberFormat instance = NumberFormat.getInstance(Locale.getDefault());
		double resultDouble = -1;
		try {
			Number parsedNumber = instance.parse(str);
			resultDouble = parsedNumber.doubleValue();
		} catch (Exception e) {
		}
		return resultDouble;
	}

	public static String formatNumberForLocale(Context context, double numberInput) {
		return NumberFormat.getInstance(context.getResources().getConfiguration().locale).format(numberInput);
	}

	/**
	 * @see {@link DecimalFormat}
	 */
	public static String formatWithPattern(double numberInput, String decimalPattern) {
		return formatWithPatternAndMode(numberInput, decimalPattern, RoundingMode.HALF_UP);
	}


	/**
	 * A helper method to format a double number with {@link java.text.DecimalFormat}
	 * 
	 * @param numberInput the double value to be formatted
	 * @param decimalPattern formatting pattern
	 * @param roundingMode rounding-mode of the double value to be formatted
	 * @return a formatted string with DecimalFormat
	 */
	public static String formatWithPatternAndMode(double numberInput, String decimalPattern, RoundingMode roundingMode) {
		DecimalFormat formatter = new DecimalFormat(decimalPattern);
		formatter.setRoundingMode(roundingMode);
		return formatter.format(numberInput);
	}

	/**
	 * A helper method to format a float number with RoundingMode.HALF_UP
	 */
	public static String formatFloatWithPattern(Float numberInput, String decimalPattern) {
		DecimalFormat formatter = new DecimalFormat(decimalPattern);
		formatter.setRoundingMode(RoundingMode.HALF_UP);
		return formatter.format(numberInput);
	}

	public static String formatWithPatternFloor(double numberInput, String decimalPattern) {
		return formatWithPatternAndMode(numberInput, decimalPattern, RoundingMode.FLOOR);
	}


	public static String formatWithPatternFloorDirect(double numberInput, String decimalPattern) {
		DecimalFormat formatter = new DecimalFormat(decimalPattern);
		formatter.setRoundingMode(RoundingMode.FLOOR);
		return formatter.format(numberInput);
	}



	public static float parseLocalFloat(String input){
		if(isFloat(input)){
			return Float.valueOf(input) ;
		}else{
			Locale arabicLocale = Locale.getDefault();
			String languageFromLocale = Locale.getDefault().getLanguage();  
			if(languageFromLocale.equals("ar")){
				arabicLocale = new Locale.Builder().setLanguage("ar").setExtension('u', "nu-arab").build();
				float valueFloat = -1;
				try {
					valueFloat = (float) NumberFormat.getInstance(arabicLocale).parse(input).floatValue();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return valueFloat;
			}else{
				return Float.valueOf(input) ;
			}
		}
	}

	private static boolean isFloat(String input) {  
		try {  
			Float.valueOf(input);  
			return true;  
		} catch (Exception e) {  
			return false;  
		}  
	}  


	public static String formatGroupedNumber(String input) {
		DecimalFormat myFormatter = new DecimalFormat("#,###.##");
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
		DecimalFormat decimalFormat = new DecimalFormat("#,###.##", symbols);
		double d = Double.parseDouble(input);
		System.out.println(decimalFormat.format(d));
		return decimalFormat.format(d);
	}



	//Quick sort
	public static void sortInts(int x[]) {
		quickSort(x, 0, x.length-1);
	} // end sort()

	private static void quickSort(int x[], int start, int end) {
		if(start < end) {
			int pivot = start;
			int left = start;
			int right = end + 1;

			while(true) {
				// advance left while smaller than the pivot, move right back while larger
				while(left + 1 < x.length && x[++left] < x[pivot]);
				while((right - 1) > -1 && x[--right] > x[pivot]);

				if(left < right)
					swap(x, left, right);
				else {
					swap(x, pivot, right);

					quickSort(x, start, right - 1);
					quickSort(x, right + 1, end);
					return;
				} // end if
			} // end while
		} // end if
	} // end quickSort()

	private static void swap(int x[], int pointer1, int pointer2) {
		int temp = x[pointer1];
		x[pointer1] = x[pointer2];
		x[pointer2] = temp;
	} // end swap()

}
