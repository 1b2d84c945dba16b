// Stand-in for the data-collection SDK's constants (com.fihtdc.DataCollect.DataConst).
package com.fihtdc.DataCollect;

public class DataConst {
    public enum SendStrategy {
        PERIOD
    }
}
