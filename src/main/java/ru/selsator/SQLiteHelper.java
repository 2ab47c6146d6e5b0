/*
 * Defines the app's local SQLite database. onCreate builds six tables the first time the file is
 * created, and the constructor enables write-ahead logging on API 16 and later. Users, app
 * settings, resumes and vacancies are keyed by a text id, options has only an index, and cache
 * maps a text key to a text value. onUpgrade is empty, so a higher version number leaves every
 * existing table as it was.
 */
package ru.selsator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/**
 * Opens "selsatorDB" at schema version 1. Every column is TEXT except options.sort.
 */
class SQLiteHelper extends SQLiteOpenHelper {

    SQLiteHelper(Context context) {
        // A null factory gives default cursors. The 1 is the schema version that SQLiteOpenHelper
        // compares with the stored one to choose onCreate or onUpgrade.
        super(context, "selsatorDB", null, 1);
        // setWriteAheadLoggingEnabled exists only from API 16, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // api >= 16
            setWriteAheadLoggingEnabled(true);
        }
    }

    /**
     * Runs only when the database file does not exist yet. Edits here never reach installed
     * databases unless the version passed to super() rises and onUpgrade changes the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A plain insert that repeats an existing id fails on the PRIMARY KEY; an update or a
        // replace-style write is needed to change a row.
        db.execSQL("CREATE TABLE users ("
                + "id TEXT PRIMARY KEY,"
                + "name TEXT,"
                + "login TEXT,"
                + "avatar TEXT,"
                + "responsesCount TEXT,"
                + "companyViewsCount TEXT,"
                + "companyNewViewsCount TEXT,"
                + "access_token TEXT,"
                + "favorites TEXT,"
                + "refresh_token TEXT"
                + ");"
        );
        // Holds the current user id and the current language, keyed by a text id.
        db.execSQL("CREATE TABLE app_settings ("
                + "id TEXT PRIMARY KEY,"
                + "current_user_id TEXT,"
                + "current_language TEXT"
                + ");"
        );
        // Column names match resume fields such as geoplace_id and driving_license, which the
        // selector activities edit. With TEXT affinity, numbers written to these columns are
        // stored as text.
        db.execSQL("CREATE TABLE resumes ("
                + "id TEXT PRIMARY KEY,"
                + "position TEXT,"
                + "user_id TEXT,"
                + "avatarUrl TEXT,"
                + "name TEXT,"
                + "status TEXT,"
                + "show_type TEXT,"
                + "action_time TEXT,"
                + "firstName TEXT,"
                + "middleName TEXT,"
                + "sureName TEXT,"
                + "birthDay TEXT,"
                + "car TEXT,"
                + "child_status TEXT,"
                + "computer_use_level TEXT,"
                + "currency_id TEXT,"
                + "driving_license TEXT,"
                + "education_id TEXT,"
                + "email TEXT,"
                + "employment_level TEXT,"
                + "gender TEXT,"
                + "geoplace_id TEXT,"
                + "hide_location TEXT,"
                + "hide_recommendation TEXT,"
                + "is_created TEXT,"
                + "language_skills TEXT,"
                + "marital_status TEXT,"
                + "pay_sum TEXT,"
                + "read_for_trips TEXT,"
                + "rejected TEXT,"
                + "rejected_comment TEXT,"
                + "skills TEXT,"
                + "social_status TEXT,"
                + "wishes TEXT,"
                + "worktime TEXT,"
                + "details TEXT,"
                + "vbrCounter TEXT,"
                + "actionTimeString TEXT,"
                + "currentShowSwitchLabel TEXT,"
                + "actionUnixTime TEXT,"
                + "vbrFilter TEXT"
                + ");"
        );
        // Vacancy details, one row per vacancy id.
        db.execSQL("CREATE TABLE vacancies ("
                + "id TEXT PRIMARY KEY,"
                + "anonymous TEXT,"
                + "canSendResponse TEXT,"
                + "companyDescription TEXT,"
                + "companyName TEXT,"
                + "companyCityName TEXT,"
                + "companyLogo TEXT,"
                + "companyUrl TEXT,"
                + "companyId TEXT,"
                + "conditions TEXT,"
                + "contact TEXT,"
                + "description TEXT,"
                + "duties TEXT,"
                + "geoplaceCityString TEXT,"
                + "hint TEXT,"
                + "isExclusive TEXT,"
                + "isPhotoShowed TEXT,"
                + "isShow TEXT,"
                + "map TEXT,"
                + "name TEXT,"
                + "photos TEXT,"
                + "publicDateTime TEXT,"
                + "qualification TEXT,"
                + "responseResumes TEXT,"
                + "salaryHtml TEXT"
                + ");"
        );
        // options has no primary key. The idx index below is ordered option_key first, so it
        // serves lookups by option_key alone or by option_key plus id.
        db.execSQL("CREATE TABLE options ("
                + "id TEXT,"
                + "name TEXT,"
                + "option_key TEXT,"
                + "pid TEXT,"
                + "sort INTEGER,"
                + "tag TEXT"
                + ");");
        // execSQL runs only one statement, so the index gets its own call
        db.execSQL("CREATE INDEX idx ON options(option_key, id);");
        // Key-value store. Writing an existing key with a plain insert fails because key is the
        // primary key.
        db.execSQL("CREATE TABLE cache ("
                + "key TEXT PRIMARY KEY,"
                + "value TEXT"
                + ");");

    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // api < 16
            db.enableWriteAheadLogging();
        }
    }

    /**
     * Empty, so opening the file with a higher version only records the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }



}
