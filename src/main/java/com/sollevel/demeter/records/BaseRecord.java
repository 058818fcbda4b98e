/*
 * Abstract record layer whose builder constructor is package-private, so only builders in this
 * package can extend BaseRecordBuilder.
 */
package com.sollevel.demeter.records;

/**
 * BaseRecord.
 */
public abstract class BaseRecord extends Record
{
    public BaseRecord(BaseRecordBuilder builder)
    {
        super(builder);
    }

    public static abstract class BaseRecordBuilder extends Record.RecordBuilder
    {
        BaseRecordBuilder()
        {
            super();
        }
    }
}
