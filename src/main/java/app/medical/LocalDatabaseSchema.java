/*
 * Holds, as static constants only, the SQLite text for a local store: CREATE TABLE IF NOT EXISTS
 * statements, INSERT scripts that seed the key-value setting table, an UPDATE that rewrites one
 * stored telehealth URL, and arrays of site names and gateway URLs. Nothing here runs SQL; a
 * caller must run tableSchemas first, since every INSERT and the UPDATE target tables it creates.
 * With IF NOT EXISTS, rerunning the array does not fail on existing tables, but it never adds
 * columns to them. UNIQUE on setting.conf_name, diary.diary_date and device_mac makes a repeated
 * key fail instead of duplicating.
 */
package app.medical;

import java.util.Arrays;
import java.util.List;

/**
 * LocalDatabaseSchema - Database Schema Definitions
 *
 * This class contains the SQL table creation statements for the local database
 * and the SQL statements that insert default configuration settings.
 *
 * <p>It defines the following database tables:</p>
 * <ul>
 *   <li><b>medical_record</b></li>
 *   <li><b>diary</b></li>
 *   <li><b>hba1c</b></li>
 *   <li><b>setting</b></li>
 *   <li><b>medical_record_note</b></li>
 *   <li><b>meter_profile</b></li>
 *   <li><b>demo_meter_profile</b></li>
 *   <li><b>tele_health_system_url</b></li>
 * </ul>
 */
public class LocalDatabaseSchema {
    /**
     * SQL CREATE TABLE statements for the application tables.
     */
    public static final String[] tableSchemas = new String[]{
            " CREATE TABLE IF NOT EXISTS medical_record ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "m_type INTEGER          NOT NULL DEFAULT 0,                        " +
                    "m_datetime INTEGER          NOT NULL,                                  " +
                    "value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "value_5 REAL             DEFAULT 0,                                 " +
                    "value_6 REAL             DEFAULT 0,                                 " +
                    "value_7 REAL             DEFAULT 0,                                 " +
                    "value_8 REAL             DEFAULT 0,                                 " +
                    "type1 INTEGER          NOT NULL,                                  " +
                    "type2 INTEGER          NOT NULL,                                  " +
                    "measure_slot INTEGER,                                                    " +
                    "meter_profile_id INTEGER          NOT NULL,                                  " +
                    "raw_data TEXT,                                                       " +
                    "rec_status INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
                    "rec_status2 INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
                    "rec_deleted INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
                    "data_sys_id TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
                    "gid TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
                    "pid TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
                    "isdemo INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
                    "extension_id INTEGER          NOT NULL DEFAULT 1,\t\t                   " +
                    "value_1_backup REAL             NOT NULL DEFAULT 0,                        " +
                    "content TEXT);",
            " CREATE TABLE IF NOT EXISTS diary ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "diary_date INTEGER          NOT NULL UNIQUE,                           " +
                    "eat_category_fruits INTEGER          NOT NULL DEFAULT 0,                        " +
                    "eat_category_grains INTEGER          NOT NULL DEFAULT 0,                        " +
                    "eat_category_vegetables INTEGER          NOT NULL DEFAULT 0,                        " +
                    "eat_category_protein INTEGER          NOT NULL DEFAULT 0,                        " +
                    "eat_category_dairy INTEGER          NOT NULL DEFAULT 0,                        " +
                    "exercise_time INTEGER          NOT NULL DEFAULT 0,                        " +
                    "medication INTEGER          NOT NULL DEFAULT -1,\t                   " +
                    "phaseii INTEGER          NOT NULL DEFAULT 0,                        " +
                    "plan_category INTEGER          NOT NULL DEFAULT 0,                        " +
                    "Carbs INTEGER          NOT NULL DEFAULT 0,                        " +
                    "intensity INTEGER          NOT NULL DEFAULT 0,                        " +
                    "duration INTEGER          NOT NULL DEFAULT 30,                       " +
                    "dosage INTEGER          NOT NULL DEFAULT 10,                       " +
                    "insulin_type INTEGER          NOT NULL DEFAULT 0,                        " +
                    "note TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
                    "rec_status INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
                    "data_sys_id TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
                    "isdemo INTEGER          NOT NULL DEFAULT 0 );",
            " CREATE TABLE IF NOT EXISTS hba1c ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "m_datetime INTEGER          NOT NULL,                                  " +
                    "value REAL             NOT NULL DEFAULT 0,\t\t\t\t\t\t" +
                    "isdemo INTEGER          NOT NULL DEFAULT 0);",
            " CREATE TABLE IF NOT EXISTS setting ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "conf_name TEXT             NOT NULL UNIQUE,                           " +
                    "conf_value_type INTEGER          NOT NULL,                                  " +
                    "conf_int_value INTEGER,                                                    " +
                    "conf_str_value TEXT,                                                       " +
                    "conf_ft_value REAL,                                                       " +
                    "conf_byte_value BLOB );" +
                    "                                                     ",
            " CREATE TABLE IF NOT EXISTS medical_record_note ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "medical_record_id INTEGER          NOT NULL,                                  " +
                    "category INTEGER          NOT NULL,                                  " +
                    "isdemo INTEGER          NOT NULL DEFAULT 0,\t\t                " +
                    "content TEXT             NOT NULL );" +
                    "\t                            ",
            " CREATE TABLE IF NOT EXISTS meter_profile ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "device_type TEXT             NOT NULL,                                  " +
                    "device_id TEXT             NOT NULL,                                  " +
                    "device_mac TEXT             NOT NULL UNIQUE,                           " +
                    "last_import BLOB );" +
                    "                                                     ",
            " CREATE TABLE IF NOT EXISTS demo_meter_profile ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "device_type TEXT             NOT NULL,                                  " +
                    "device_id TEXT             NOT NULL,                                  " +
                    "device_mac TEXT             NOT NULL UNIQUE,                           " +
                    "last_import BLOB );" +
                    "                                                     ",
            " CREATE TABLE IF NOT EXISTS tele_health_system_url ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "site_name TEXT             NOT NULL,                                  " +
                    "url TEXT             NOT NULL,                                  " +
                    "encryption INTEGER          NOT NULL DEFAULT 1,                        " +
                    "encryption_key BLOB );"
    };

    /**
     * Default settings SQL statement inserting initial configuration values
     * into the setting table.
     */
    public static final String defaultSettingsSql = " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'HEIGHT', 0, '170'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GENDER_TYPE', 1, '0'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_UNIT', 1, '0'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_EMAIL', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_PHONE', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_FIRSTNAME', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_LASTNAME', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('USERNAME', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('PASSWORD', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('METER', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('REGISTER_EXTENSION', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('INITIALIZED', 0, '0'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('KT_HIGH', 2, '" + DefaultThresholds.unitConversionPoint6 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('KT_LOW', 2, '" + DefaultThresholds.hctLowFloat + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('HCT_LOW', 0, '" + DefaultThresholds.hctLowInt + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('HCT_HIGH', 0, '" + DefaultThresholds.hctHighInt + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('HB_LOW', 2, '" + DefaultThresholds.thirteenFloat + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('HB_HIGH', 2, '" + DefaultThresholds.eighteenFloat + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('CHOL_HIGH', 0, '" + DefaultThresholds.value200 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('UA_HIGH', 2, '" + DefaultThresholds.eightThreeFloat + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('AC_TARGET_LOW', 0, '" + DefaultThresholds.lowTargetInt + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('AC_TARGET_HIGH', 0, '" + DefaultThresholds.highTargetInt + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('PC_TARGET_LOW', 0, '" + DefaultThresholds.lowTargetAlias + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('PC_TARGET_HIGH', 0, '" + DefaultThresholds.highTargetAlias + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('GEN_TARGET_LOW', 0, '" + DefaultThresholds.genTargetLow + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('GEN_TARGET_HIGH', 0, '" + DefaultThresholds.genTargetHigh + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GET_UP_TIME', 1, '07:00'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('BREAKFAST_TIME', 1, '08:00'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('LUNCH_TIME', 1, '12:00'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('DINNER_TIME', 1, '18:00'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SLEEP_TIME', 1, '23:00'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GATEWAY_TYPE', 1, 'TDLink'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GATEWAY_ID', 1, '1122334455667788'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('TELEHEALTH_URL', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SHEALTH_SW', 1, '0'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SHEALTH_AUTO_SW', 1, '0');";

    /**
     * Empty BLOB data list.
     */
    public static final List<byte[]> emptyBlobList = Arrays.asList(null, null, null, null, null, null, null, null,
            null, null, null, null);

    /**
     * Twelve 0/1 entries, the same count as regionNames, gatewayUrls and the all-null
     * emptyBlobList, so one index reads a matching slot in each: index 10 gives 1, "Telehealth
     * Demo" and the demo gateway URL, while index 1 gives 0 and "Telehealth DE". Like any public
     * static array, its contents can be overwritten and every later reader sees the change.
     * emptyBlobList comes from Arrays.asList, so it is fixed-size: add or remove throws
     * UnsupportedOperationException, while set still replaces an element.
     */
    public static final int[] defaultFlags = new int[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1};

    /**
     * Twelve names whose index i lines up with gatewayUrls[i]; entries 1 and 2 (DE, Suisse) share
     * one URL and entries 5, 9 and 11 (Taiwan, Hong Kong, Village) share another, so a URL does
     * not identify a single name and lookups must go by index, not by matching the URL back.
     */
    public static final String[] regionNames = {
            "Telehealth US", "Telehealth DE", "Telehealth Suisse", "Telehealth FR",
            "Telehealth Canada", "Telehealth Taiwan", "Telehealth UAE", "Telehealth ZA",
            "Telehealth KSA", "Telehealth Hong Kong", "Telehealth Demo", "Telehealth Village"
    };

    /**
     * Five further names with no array of the same length in this class; an index into it does not
     * line up with gatewayUrls, whose twelve entries follow regionNames.
     */
    public static final String[] gatewayNames = {
            "Telehealth China", "Telehealth China 2", "Telehealth Taiwan 6",
            "Telehealth Taiwan 7", "Telehealth Partner"
    };

    /**
     * Index 0 is read by urlUpdateSql while the class initializes, so this array must stay
     * declared above it: a static initializer that names a field declared later is an illegal
     * forward reference and fails to compile. Entry 10 is the only one with an extra path segment
     * ahead of DeliverData; every other entry differs only in host. Because urlUpdateSql is
     * concatenated once at class load, changing gatewayUrls[0] at run time does not alter it.
     */
    public static final String[] gatewayUrls = {
            "https://gateway-us.example/DeliverData/GatewayAPI.aspx",
            "https://gateway-de.example/DeliverData/GatewayAPI.aspx",
            "https://gateway-de.example/DeliverData/GatewayAPI.aspx",
            "https://gateway-fr.example/DeliverData/GatewayAPI.aspx",
            "https://gateway-ca.example/DeliverData/GatewayAPI.aspx",
            "https://gateway-tw.example/DeliverData/GatewayAPI.aspx",
            "https://gateway-ae.example/DeliverData/GatewayAPI.aspx",
            "https://gateway-za.example/DeliverData/GatewayAPI.aspx",
            "https://gateway-ksa.example/DeliverData/GatewayAPI.aspx",
            "https://gateway-tw.example/DeliverData/GatewayAPI.aspx",
            "https://gateway-demo.example/demosite/DeliverData/GatewayAPI.aspx",
            "https://gateway-tw.example/DeliverData/GatewayAPI.aspx"
    };

    /**
     * Repeats ten rows of defaultSettingsSql, GEN_TARGET_LOW through TELEHEALTH_URL, with the same
     * values. Since conf_name is UNIQUE, it only succeeds on a setting table lacking these names;
     * on a table already seeded by defaultSettingsSql its first INSERT violates that constraint.
     * Like defaultSettingsSql it packs several semicolon-ended statements into one string, so a
     * runner that executes one statement per call would need it split. Numbers go in as quoted
     * text; SQLite type affinity stores a literal such as '170' (the HEIGHT row) in an INTEGER
     * column as the integer 170.
     */
    public static final String targetSettingsSql = " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('GEN_TARGET_LOW', 0, '" + DefaultThresholds.genTargetLow + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('GEN_TARGET_HIGH', 0, '" + DefaultThresholds.genTargetHigh + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GET_UP_TIME', 1, '07:00'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('BREAKFAST_TIME', 1, '08:00'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('LUNCH_TIME', 1, '12:00'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('DINNER_TIME', 1, '18:00'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SLEEP_TIME', 1, '23:00'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GATEWAY_TYPE', 1, 'TDLink'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GATEWAY_ID', 1, '1122334455667788'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('TELEHEALTH_URL', 1, '');";

    /**
     * Single INSERT for KT_LOW, carrying the same DefaultThresholds.hctLowFloat value that
     * defaultSettingsSql writes under that name, as type 2 in conf_ft_value, the pairing every
     * type 2 seed row uses. Because conf_name is UNIQUE, it only adds the row where no KT_LOW row
     * exists yet.
     */
    public static final String ktSettingsSql = " INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('KT_LOW', 2, '" + DefaultThresholds.hctLowFloat + "');";

    /**
     * SQL UPDATE statement that replaces an old telehealth URL with {@link #gatewayUrls}[0].
     */
    public static final String urlUpdateSql = " UPDATE tele_health_system_url " +
            "SET url = '" + gatewayUrls[0] + "' " +
            "WHERE url = 'https://203.0.113.10/DeliverData/GatewayAPI.aspx';";
}
