/*
 * Defines the contract between the framework and a matcher: register, authenticate, settings and
 * cancel, plus queries for enrollment and user-ID validity. RESULT converts matcher results to and
 * from the client's Outcome values. MatcherDefinedParamsClassList lets a matcher declare the
 * parameter subclasses it expects, which PresenceMatcher does with the UVT variants.
 * MatcherInParams is filled by its constructor and then by chained setters, and MatcherOutParams
 * carries the result, user ID, extensions and an optional authenticator index.
 * IAntiHammeringCallback holds lockout settings around abstract failure counters, with one static
 * time provider shared by every instance.
 */
package com.dorrotro.android.client.asm.sdk;

import android.app.Activity;

import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Outcome;

import java.security.InvalidParameterException;
import java.util.List;

/**
 * This interface is implemented by the matcher inside the authenticator that
 * provide the matching functionality of the authenticator.
 * <br/>
 * A matcher can have 3 possible statuses:
 * <ul>
 * <li>0: Enrolled</li>
 * <li>1: Not enrolled</li>
 * <li>2: Unavailable</li>
 * </ul>
 * <br/>
 * The matcher can return a <b><i>RESULT.FALLBACK</i></b> indication from a
 * {@link #register} or {@link #authenticate} in case the user has elected to
 * use a different (alternate) mechanism to pass authentication (e.g. Pin,
 * password, etc.)
 */
public interface IMatcher {
    /**
     * Matcher Result Enum
     */
    enum RESULT {
        /**
         * Each constant wraps exactly one Outcome, and no two share one, so the mapping can be
         * reversed. The names differ in places: TIMEOUT pairs with USER_NOT_RESPONSIVE and
         * ERRORAUTH with FAILURE.
         */
        SUCCESS(Outcome.SUCCESS),
        CANCEL(Outcome.CANCELED),
        CHANGE_AUTHENTICATOR(Outcome.CHANGE_AUTHENTICATOR),
        MISMATCH(Outcome.MISMATCH),
        KEY_DISAPPEARED_PERMANENTLY(Outcome.KEY_DISAPPEARED_PERMANENTLY),
        TIMEOUT(Outcome.USER_NOT_RESPONSIVE),
        ERRORAUTH(Outcome.FAILURE),
        USER_LOCKOUT(Outcome.USER_LOCKOUT),
        USER_NOT_ENROLLED(Outcome.USER_NOT_ENROLLED),
        FALLBACK(Outcome.FALLBACK),
        SYSTEM_CANCELED(Outcome.SYSTEM_CANCELED),
        ;

        final private Outcome mOutcome;

        RESULT(Outcome outcome) {
            mOutcome = outcome;
        }

        /**
         * A linear scan compares outcomes by identity and returns the first match. For example,
         * USER_NOT_RESPONSIVE gives TIMEOUT. A null or unlisted outcome matches nothing and falls
         * back to ERRORAUTH.
         */
        public static RESULT fromOutcome(final Outcome outcome) {
            for (final RESULT act : RESULT.values())
                if (act.getmOutcome() == outcome)
                    return act;

            return ERRORAUTH;
        }

        /**
         * Any non-null constant finds itself in the scan and returns its own outcome, for example
         * CANCEL gives CANCELED. A null result matches nothing and yields FAILURE.
         */
        public static Outcome fromResult(final RESULT result) {
            for (final RESULT act : RESULT.values())
                if (act == result)
                    return act.getmOutcome();

            return Outcome.FAILURE;
        }

        /**
         * Private, so the pairings are visible only through the two static lookups above.
         */
        private Outcome getmOutcome() {
            return mOutcome;
        }

    }

    /**
     * Matcher's EnrollState enum
     */
    enum EnrollState {
        /**
         * The user is enrolled with this matcher
         */
        ENROLLED,
        /**
         * The user is NOT enrolled with this matcher
         */
        NOT_ENROLLED,
        /**
         * The matcher is unavailable
         */
        UNAVAILABLE
    }

    /**
     * Returns the matcher's defined parameter classes.<br/>
     * These classes incorporate the matcher defined parameters which are
     * required by the matcher to work.
     */
    MatcherDefinedParamsClassList getMatcherDefinedParamsClassList();

    /**
     * Used to determine if an user is currently enrolled.
     *
     * @return the enrollment state of the matcher
     */
    EnrollState isUserEnrolled();

    /**
     * Used internally by the FIDO Client framework to verify the supplied
     * user's ID attribute.
     *
     * @param userId
     * @return 'true' is in-parameter is valid.
     * @throws AuthenticatorException
     */
    boolean isUserIDValid(byte[] userId) throws AuthenticatorException;

    /**
     * Cancels the running action (register/authenticate) on the matcher.
     */
    void cancel();

    /**
     * Starts a register action in the matcher.
     *
     * @param inputParams
     * @return {@link MatcherOutParams}
     */
    IMatcher.MatcherOutParams register(final IMatcher.MatcherInParams inputParams);

    /**
     * Starts an authenticate action in the matcher.
     *
     * @param inputParams
     * @return {@link MatcherOutParams}
     */
    IMatcher.MatcherOutParams authenticate(final IMatcher.MatcherInParams inputParams);

    /**
     * Starts a manage action in the matcher.
     *
     * @param inputParams
     * @return {@link MatcherOutParams}
     */
    MatcherSettingsOutParams settings(final MatcherSettingsInParams inputParams);

    /**
     * Matcher params class holder
     */
    class MatcherDefinedParamsClassList {
        /**
         * The two settings classes may be null, because the constructor checks only the in and out
         * classes.
         */
        final private Class<? extends MatcherSettingsOutParams> settingsOutParamsClass;
        final private Class<? extends MatcherSettingsInParams> settingsInParamsClass;
        private final Class<? extends MatcherOutParams> outParamsClass;
        private final Class<? extends MatcherInParams> inParamsClass;

        public MatcherDefinedParamsClassList(
                final Class<? extends MatcherInParams> inParamsClass,
                final Class<? extends MatcherOutParams> outParamsClass,
                final Class<? extends MatcherSettingsInParams> settingsInParamsClass,
                final Class<? extends MatcherSettingsOutParams> settingsOutParamsClass) {
            // The in and out classes are mandatory. Passing null for either throws
            // java.security.InvalidParameterException before any field is assigned.
            if (inParamsClass == null || outParamsClass == null) {
                throw new InvalidParameterException("MatcherInParams and MatcherOutParams are mandatory");
            }
            this.inParamsClass = inParamsClass;
            this.outParamsClass = outParamsClass;
            this.settingsInParamsClass = settingsInParamsClass;
            this.settingsOutParamsClass = settingsOutParamsClass;
        }

        public Class<? extends MatcherInParams> getMatcherInParamsClass() {
            return this.inParamsClass;
        }

        public Class<? extends MatcherSettingsInParams> getMatcherManageInParamsClass() {
            return this.settingsInParamsClass;
        }

        public Class<? extends MatcherSettingsOutParams> getMatcherManageOutParamsClass() {
            return this.settingsOutParamsClass;
        }

        public Class<? extends MatcherOutParams> getMatcherOutParamsClass() {
            return this.outParamsClass;
        }

    }

    /**
     * Action's In attributes
     */
    class MatcherInParams {
        protected String m_customUI;
        protected String m_transText;
        protected byte[] FinalChallenge;
        /**
         * Supplied by the client so the matcher can count failures and apply lockout; see
         * IAntiHammeringCallback below.
         */
        protected IAntiHammeringCallback m_antihammeringCallback;
        protected String m_AAID;
        protected Boolean mHasRegistrations;
        protected String mAppId;
        protected String mKeyId;
        protected String mCallerId;
        /**
         * Extensions, app ID, key ID and caller ID are not set by either constructor. They stay
         * null until their setters run.
         */
        protected List<Extension> mExtensions;
        protected ActivityProxy mActivityProxy;

        /**
         * @param customUI              Custom UI
         * @param transText             Transaction text
         * @param finalChallenge        Final challenge
         * @param antiHammeringCallback antihammering callback
         * @param AAID                  AAID
         * @param hasRegistrations
         * @param activityProxy         activity proxy for UI, can incorporate a null
         *                              activity, in which case UI operations are not supported
         */
        public MatcherInParams(final String customUI,
                               final String transText,
                               final byte[] finalChallenge,
                               final IAntiHammeringCallback antiHammeringCallback,
                               final String AAID,
                               final Boolean hasRegistrations,
                               final ActivityProxy activityProxy) {
            // Stores the seven constructor values as given. Everything else, and everything when
            // the no-arg constructor is used, keeps its null default.
            this.m_customUI = customUI;
            this.m_transText = transText;
            this.FinalChallenge = finalChallenge;
            this.m_antihammeringCallback = antiHammeringCallback;
            this.m_AAID = AAID;
            this.mHasRegistrations = hasRegistrations;
            this.mActivityProxy = activityProxy;
        }

        public MatcherInParams() {
        }

        public String getAAID() {
            return m_AAID;
        }

        public IAntiHammeringCallback getAntiHammeringCallback() {
            return m_antihammeringCallback;
        }

        public String getAppId() {
            return mAppId;
        }

        /**
         * Goes through the proxy, so it needs a proxy to have been supplied; the no-arg
         * constructor leaves it null.
         */
        @Deprecated
        public Activity getCallerActivity() {
            return mActivityProxy.getWorkerActivity();
        }

        public ActivityProxy getCallerActivityProxy() {
            return mActivityProxy;
        }

        public String getCallerId() {
            return mCallerId;
        }

        public String getCustomUI() {
            return m_customUI;
        }

        public List<Extension> getExtensions() {
            return mExtensions;
        }

        public byte[] getFinalChallenge() {
            return FinalChallenge;
        }

        public String getKeyId() {
            return mKeyId;
        }

        public String getTransText() {
            return m_transText;
        }

        /**
         * Unboxes the stored Boolean, so hasRegistrations must have been passed as non-null to the
         * constructor.
         */
        public boolean hasRegistrations() {
            return mHasRegistrations;
        }

        /**
         * Setters return this so calls can be chained, for example new
         * MatcherInParams(...).setAppId(a).setKeyId(k).setExtensions(list).
         */
        public MatcherInParams setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public MatcherInParams setCallerId(String callerId) {
            mCallerId = callerId;
            return this;
        }

        /**
         * PresenceMatcher reads this list for its prompt and auto-confirm extensions. A null list
         * means none are applied.
         */
        public MatcherInParams setExtensions(List<Extension> exts) {
            mExtensions = exts;
            return this;
        }

        public MatcherInParams setKeyId(String keyId) {
            mKeyId = keyId;
            return this;
        }

        /**
         * Replaces the transText given to the constructor. PresenceMatcher uses this value as the
         * authentication prompt.
         */
        public MatcherInParams setTransactionText(String text) {
            m_transText = text;
            return this;
        }
    }

    /**
     * Action's Out attributes
     */
    class MatcherOutParams {
        protected RESULT m_MatchResult;
        protected byte[] m_UserID;
        protected List<Extension> m_Exts;
        /**
         * Null unless setAuthIndex is called; none of the constructors touch it.
         */
        protected Byte authIndex = null;

        public MatcherOutParams(RESULT matchResult, byte[] userID, List<Extension> exts) {
            this.m_MatchResult = matchResult;
            this.m_UserID = userID;
            this.m_Exts = exts;
        }

        public MatcherOutParams() {
        }

        public Byte getAuthIndex() {
            return authIndex;
        }

        public List<Extension> getExtensions() {
            return m_Exts;
        }

        public RESULT getMatchResult() {
            return m_MatchResult;
        }

        public byte[] getUserID() {
            return m_UserID;
        }

        public MatcherOutParams setAuthIndex(Byte authIndex) {
            this.authIndex = authIndex;
            return this;
        }

        /**
         * A result-only form: user ID and extensions are set to null explicitly.
         */
        public MatcherOutParams(RESULT matchResult) {
            this.m_MatchResult = matchResult;
            this.m_UserID = null;
            this.m_Exts = null;
        }
    }

    /**
     * Manage method's In attributes
     */
    class MatcherSettingsInParams {
        /**
         * Final fields with no setters, so settings input is fixed once constructed.
         */
        protected final String m_AAID;
        protected final IAntiHammeringCallback m_antihammeringCallback;
        protected final ActivityProxy mActivityProxy;

        public MatcherSettingsInParams(final IAntiHammeringCallback antihammeringCallback,
                                       final String AAID,
                                       final ActivityProxy activityProxy) {
            this.m_antihammeringCallback = antihammeringCallback;
            this.m_AAID = AAID;
            this.mActivityProxy = activityProxy;
        }

        public String getAAID() {
            return m_AAID;
        }

        public IAntiHammeringCallback getAntiHammeringCallback() {
            return m_antihammeringCallback;
        }

        @Deprecated
        public Activity getCallerActivity() {
            // Like the in-params version, this needs a non-null proxy.
            return mActivityProxy.getWorkerActivity();
        }

        public ActivityProxy getCallerActivityProxy() {
            return mActivityProxy;
        }
    }

    /**
     * Manage method's attributes
     */
    class MatcherSettingsOutParams {
        /**
         * Stays null when the no-arg constructor is used.
         */
        protected RESULT m_Result;

        public MatcherSettingsOutParams(RESULT result) {
            this.m_Result = result;
        }

        public MatcherSettingsOutParams() {
        }

        public RESULT getResult() {
            return m_Result;
        }
    }

    /**
     * Extensions attributes
     */
    class Extension {
        /**
         * Plain public fields with no constructor or checks. PresenceMatcher matches on id and
         * reads data as raw bytes.
         */
        public String id;
        public boolean fail_if_unknown;
        public byte[] data;
    }

    /**
     * Interface given by the client to the matcher.<br/>
     * Used by the matcher for its anti hammering mechanism.<br/>
     * Restrict the maximum number of failed authentication retries, for a
     * specific period of time.
     */
    abstract class IAntiHammeringCallback {
        /**
         * Static, so setTimeProvider replaces the provider for every callback instance at once. It
         * stays null until set.
         */
        protected static ITimeProvider mTimeProvider = null;
        /**
         * Defaults for a new callback: 10 false attempts, and probation and lockout periods of 0,
         * until the setters below change them.
         */
        protected int mMaxFalseAttempts = 10;
        protected long mProbationPeriod = 0L;
        protected long mLockoutPeriod = 0L;

        /**
         * Returns the number of the currently failed authentication attempts
         *
         * @return int
         */
        public abstract int getFailedCount();

        /**
         * Returns the locked state of the matcher.
         *
         * @return long
         */
        public abstract long getLockedState();

        /**
         * Increments the number of the failed authentication attempts
         *
         * @return boolean
         */
        public abstract boolean incrementFailedCount();

        /**
         * Resets the number of the failed authentication attempts
         *
         * @return boolean
         */
        public abstract boolean resetFailedCount();

        /**
         * Each setter only stores its value and returns this for chaining. How the values are
         * applied is left to subclasses.
         */
        public IAntiHammeringCallback setLockoutPeriod(long period) {
            mLockoutPeriod = period;
            return this;
        }

        public IAntiHammeringCallback setMaxFalseAttempts(int maxFalseAttempts) {
            mMaxFalseAttempts = maxFalseAttempts;
            return this;
        }

        public IAntiHammeringCallback setProbationPeriod(long period) {
            mProbationPeriod = period;
            return this;
        }

        public static void setTimeProvider(ITimeProvider timeProvider) {
            mTimeProvider = timeProvider;
        }
    }

    /**
     * Interface providing an implementation for retrieving time.<br/>
     * Used by the matcher for anti hammering purposes.
     */
    interface ITimeProvider {
        /**
         * Lets time come from a supplied source rather than the system clock directly.
         */
        public long getCurrentTime();
    }

}
