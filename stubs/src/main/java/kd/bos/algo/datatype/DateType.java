package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * Stand-in for the platform's date column type (java.util.Date values).
 */
public class DateType extends DataType {

    public DateType() {
        super("Date");
    }
}
