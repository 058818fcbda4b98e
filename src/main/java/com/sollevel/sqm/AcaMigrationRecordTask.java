/*
 * Background thread that runs one ACA diagnostic action through the shared helper. CREATE writes a
 * record from the given migration data, and UPLOAD sends the pending records.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.aca.AcaMigrationData;
import com.sollevel.sqm.SQMHelper.EnumAction;
import com.sollevel.util.NamedThread;

public class AcaMigrationRecordTask extends NamedThread {
    final EnumAction action;
    
    /**
     * Constructor for UPLOAD, which needs no migration data, so accumulator stays null.
     */
    public AcaMigrationRecordTask(EnumAction action, Context context){
        super("OM.AcaMigrationRecordCreator");
        this.action = action;
        this.context = context;
    }

    public AcaMigrationRecordTask(EnumAction action, AcaMigrationData acaAccumulator, Context context){
        super("OM.AcaMigrationRecordCreator");
        this.action = action;
        this.accumulator = acaAccumulator;
        this.context = context;
    }
    
    private  AcaMigrationData  accumulator;
    private Context           context;
    @Override
    public void run() {
        // Any other action value does nothing.
        if (action == EnumAction.CREATE) {          
            AcaDiagnosticHelper.getInstance(context).createACADiagnosticRecord(accumulator);
        } 
        else if(action == EnumAction.UPLOAD) {
            AcaDiagnosticHelper.getInstance(context).sendAcaDigRecords();
        }
    }
}
