/*
 * Validates preference text by accepting only strings that parse as a decimal int within an
 * inclusive range. With min 5 and max 40, "5" and "40" pass, but "41" and "abc" fail.
 */
package com.gmail.aosoan.colortheme.pref;

class IntRangeValidator implements MyEditTextPreference.TextValidator {
    private final int minValue;
    private final int maxValue;

    IntRangeValidator(int min,int max){
        minValue=min;
        maxValue=max;

    }
    @Override
    public boolean isValid(String value) {
        int val;
        try{
            val = Integer.parseInt(value);

        }catch(NumberFormatException e){
            return false;

        }
        if(minValue<=val && val<=maxValue){
            return true;

        }
        return false;
    }
}
