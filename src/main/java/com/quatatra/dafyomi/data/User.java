/*
 * Models a user profile that Gson can turn into JSON and back, with validated numeric codes for
 * religion, study routine and gender. The no-arg constructor starts with no id, null strings and
 * "not given" codes. The setters fill the fields. The static getters turn a stored code back into
 * a localized label through a Context. Range-checked setters log and drop values they reject, so a
 * bad input never replaces a value already stored.
 */
package com.quatatra.dafyomi.data;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.quatatra.dafyomi.R;

public class User {

    private static final String TAG = User.class.getSimpleName();
    /**
     * Id held by a User that has not yet been given one by setId.
     */
    public static final int INVALID_ID = -1;
    /**
     * Gender codes: setGender accepts only 1 and 2, so 0 appears only as the starting value.
     */
    private static final int GENDER_MALE = 1;
    private static final int GENDER_FEMALE = 2;
    public static final int GENDER_UNKOWN = 0;

    /**
     * Study-routine codes stored in learndaf. The valid range is 0 to 4, and the top bound 5 is
     * exclusive.
     */
    public static final byte STUDY_ROUTINE_NA = 0;
    public static final byte STUDY_ROUTINE_ALWAYS = 1;
    public static final byte STUDY_ROUTINE_USUALLY = 2;
    public static final byte STUDY_ROUTINE_SELDOM = 3;
    public static final byte STUDY_ROUTINE_NEVER = 4;
    private static final byte STUDY_ROUTINE_TOP_BOUND = 5;

    /**
     * Religion codes stored in religion. The valid range is 0 to 9, and the top bound 10 is
     * exclusive.
     */
    public static final byte RELIGION_DEF_NA = 0;
    public static final byte RELIGION_DEF_NOTHING = 1;
    public static final byte RELIGION_DEF_TRADITIONAL = 2;
    public static final byte RELIGION_DEF_DATI_LEUMI = 3;
    public static final byte RELIGION_DEF_HAREDI_LEUMI = 4;
    public static final byte RELIGION_DEF_MODERAN_HAREDI = 5;
    public static final byte RELIGION_DEF_HAREDI = 6;
    public static final byte RELIGION_DEF_LITVAK = 7;
    public static final byte RELIGION_DEF_CHASIDISH = 8;
    public static final byte RELIGION_DEF_OTHER = 9;

    private static final byte RELIGION_DEF_TOP_BOUND = 10;

    /**
     * Gson skips transient fields by default, so id and token never appear in the JSON written or
     * read for this user.
     */
    private transient int id;
    private transient String token;
    private String username;
    private String password;
    /**
     * The JSON keys are "firstname" and "lastname"; every other non-transient field uses its own
     * name as its key.
     */
    @SerializedName("firstname")
    private String firstName;
    @SerializedName("lastname")
    private String lastName;
    private String email;
    private String city;
    private String occupation;
    private String facebook;
    private String website;
    private String year;
    private String personaldetails;
    private String help;
    /**
     * These bytes hold the codes above; maggid is 1 for yes and 0 for no.
     */
    private byte learndaf;
    private byte religion;
    private byte maggid;
    private int gender;
    /**
     * Stays 0 until setAddToMailing sets it to 1; no method here sets it back.
     */
    private int mailing;

    /**
     * Starts a user with INVALID_ID, null text fields, NA codes, unknown gender, and maggid and
     * mailing at 0.
     */
    public User() {
        id = INVALID_ID;
        token = null;
        username = null;
        password = null;
        firstName = null;
        lastName = null;
        email = null;
        city = null;
        occupation = null;
        facebook = null;
        website = null;
        year = null;
        help = null;
        personaldetails = null;
        learndaf = STUDY_ROUTINE_NA;
        religion = RELIGION_DEF_NA;
        maggid = 0;
        gender = GENDER_UNKOWN;
        mailing = 0;
    }

    /**
     * Copies every field except password, which is left null in the copy.
     */
    public User(User u) {
        id = u.id;
        token = u.token;
        username = u.username;
        firstName = u.firstName;
        lastName = u.lastName;
        email = u.email;
        city = u.city;
        occupation = u.occupation;
        facebook = u.facebook;
        website = u.website;
        year = u.year;
        personaldetails = u.personaldetails;
        help = u.help;
        learndaf = u.learndaf;
        religion = u.religion;
        maggid = u.maggid;
        gender = u.gender;
        mailing = u.mailing;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPass(String password) {
        this.password = password;
    }

    public void setName(String fn, String ln) {
        firstName = fn;
        lastName = ln;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setOccupation(String o) {
        occupation = o;
    }

    public void setFacebook(String f) {
        facebook = f;
    }

    public void setWebsite(String w) {
        website = w;
    }

    public void setYear(String y) {
        year = y;
    }

    public void setPersonalDetails(String a) {
        personaldetails = a;
    }

    public void setHelpAreas(String a) {
        help = a;
    }

    /**
     * Accepts 0 to 9 only; for example 10 or -1 is logged and ignored, so the old code stays. The
     * range check makes the byte cast lossless.
     */
    public void setReligionStatus(int status) {
        if (status < RELIGION_DEF_NA || status >= RELIGION_DEF_TOP_BOUND) {
            Log.e(TAG, "Got religion affiliation status out of bound: " + status);
            return;
        }
        religion = (byte)status;
    }

    /**
     * Accepts 0 to 4 only; any other value is logged and the old routine is kept.
     */
    public void setStudyRoutine(int studyRoutine) {
        if (studyRoutine < STUDY_ROUTINE_NA || studyRoutine >= STUDY_ROUTINE_TOP_BOUND) {
            Log.e(TAG, "Got study routine out of bound: " + studyRoutine);
            return;
        }
        learndaf = (byte)studyRoutine;
    }

    /**
     * Only 1 and 2 pass, so GENDER_UNKOWN (0) is also rejected and the gender cannot be reset to
     * unknown through this setter.
     */
    public void setGender(int gender) {
        if (GENDER_MALE != gender && GENDER_FEMALE != gender) {
            Log.e(TAG, "Got invalid value for gender: " + gender);
            return;
        }
        this.gender = gender;
    }

    public void setIsMagid(boolean isMagid) {
        // Stored as 1 or 0 so that isMagidSheur can test for exactly 1.
        maggid = (byte)(isMagid? 1 : 0);
    }

    public int getId() {return id;}

    public String getToken() {return token;}

    public String getUsername() {return username;}

    public String getPass() {return password;}

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthYear() {
        return year;
    }

    public String getOccupation() {
        return occupation;
    }

    public String getCityResidence() {
        return city;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getWebsite() {
        return website;
    }

    public String getHelpAreas() {
        return help;
    }

    public String getOtherExtraData() {
        return personaldetails;
    }

    public boolean isMagidSheur() {
        return maggid == 1;
    }

    public byte getReligionStatusIndex() {
        return religion;
    }

    public byte getStudyRoutineIndex() {
        return learndaf;
    }

    public int getGenderIndex() {
        return gender;
    }

    /**
     * Maps a religion code to its localized label. RELIGION_DEF_NA (0) and any code outside 1 to 9
     * return the empty string.
     */
    public static String getReligionStatusByIndex(Context ctx, byte idx) {
        String religionStatus = "";
        switch (idx) {
            case RELIGION_DEF_CHASIDISH:
                religionStatus = ctx.getString(R.string.religion_social_def_chasidish);
                break;
            case RELIGION_DEF_DATI_LEUMI:
                religionStatus = ctx.getString(R.string.religion_social_def_dati_leumi);
                break;
            case RELIGION_DEF_HAREDI:
                religionStatus = ctx.getString(R.string.religion_social_def_charedi);
                break;
            case RELIGION_DEF_HAREDI_LEUMI:
                religionStatus = ctx.getString(R.string.religion_social_def_charedi_leumi);
                break;
            case RELIGION_DEF_LITVAK:
                religionStatus = ctx.getString(R.string.religion_social_def_litvak);
                break;
            case RELIGION_DEF_MODERAN_HAREDI:
                religionStatus = ctx.getString(R.string.religion_social_def_modern_charedi);
                break;
            case RELIGION_DEF_NOTHING:
                religionStatus = ctx.getString(R.string.religion_social_def_nothing);
                break;
            case RELIGION_DEF_OTHER:
                religionStatus = ctx.getString(R.string.religion_social_def_other);
                break;
            case RELIGION_DEF_TRADITIONAL:
                religionStatus = ctx.getString(R.string.religion_social_def_traditional);
            default:
                break;
        }
        return religionStatus;
    }

    /**
     * Maps a study-routine code to its localized label. STUDY_ROUTINE_NA and any code outside 1 to
     * 4 return the empty string.
     */
    public static String getStudyRoutineByIndex(Context ctx, byte idx) {
        String studyRoutine = "";
        switch (idx) {
            case STUDY_ROUTINE_ALWAYS:
                studyRoutine = ctx.getString(R.string.study_routine_always);
                break;
            case STUDY_ROUTINE_USUALLY:
                studyRoutine = ctx.getString(R.string.study_routine_usually);
                break;
            case STUDY_ROUTINE_SELDOM:
                studyRoutine = ctx.getString(R.string.study_routine_seldom);
                break;
            case STUDY_ROUTINE_NEVER:
                studyRoutine = ctx.getString(R.string.study_routine_never);
            default:
                break;
        }
        return studyRoutine;
    }

    /**
     * Returns the label for 1 or 2 and the empty string for GENDER_UNKOWN or any other value.
     */
    public static String getGenderByIndex(Context ctx, int idx) {
        String gender = "";
        switch (idx) {
            case GENDER_MALE:
                gender = ctx.getString(R.string.male);
                break;
            case GENDER_FEMALE:
                gender = ctx.getString(R.string.female);
            default:
                break;
        }
        return gender;
    }

    public void setAddToMailing() {
        mailing = 1;
    }
}
