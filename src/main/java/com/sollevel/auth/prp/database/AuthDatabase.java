/*
 * Abstract Room database base class; it declares no DAOs or members of its own.
 */
package com.sollevel.auth.prp.database;

import android.arch.persistence.room.RoomDatabase;

public abstract class AuthDatabase extends RoomDatabase{
}
