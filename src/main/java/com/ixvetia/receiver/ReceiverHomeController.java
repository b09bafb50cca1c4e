/*
 * Tracks which advertised sender and stream profile are focused on a receiver home screen, and the
 * state of the start or stop request sent for a chosen sender. updateSenders replaces the
 * advertisement list and then, in a fixed order, keeps focus, recovers a persisted session,
 * follows a session to its instance's new address, and drops selections or sessions the list no
 * longer supports. beginSessionRequest saves rollback state and installs an "accepted" session.
 * That request is then answered by applySessionStatus, or ended by commitSessionRequest or
 * rollbackSessionRequest. Every public mutator holds the object lock and reports a fresh Snapshot
 * to the Listener before returning.
 */
package com.ixvetia.receiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReceiverHomeController {
    /**
     * defaultProfileIndex looks for this profile first, then "h2641080p60", and otherwise falls
     * back to index 0.
     */
    public static final String DEFAULT_PROFILE = "hevc1080p60";
    public static final int DEFAULT_BITRATE_KBPS = 30000;

    public interface Listener {
        void onHomeChanged(Snapshot snapshot);
    }

    public interface SessionInvalidationListener {
        void onSessionInvalidated(SessionState invalidatedSessionState);
    }

    /**
     * The view handed to Listener; the sender list is copied, so a later updateSenders cannot
     * change a snapshot already delivered.
     */
    public static final class Snapshot {
        public final List<SenderAdvertisement> senders;
        public final SenderAdvertisement focusedSender;
        public final String focusedProfile;
        public final Selection confirmedSelection;
        public final SessionState sessionState;

        Snapshot(
                List<SenderAdvertisement> senders,
                SenderAdvertisement focusedSender,
                String focusedProfile,
                Selection confirmedSelection,
                SessionState sessionState
        ) {
            this.senders = Collections.unmodifiableList(new ArrayList<SenderAdvertisement>(senders));
            this.focusedSender = focusedSender;
            this.focusedProfile = focusedProfile;
            this.confirmedSelection = confirmedSelection;
            this.sessionState = sessionState;
        }
    }

    /**
     * Copies the route fields from an advertisement at the moment it is built, so it keeps the old
     * address until migrateActiveSessionRoute rebuilds it.
     */
    public static final class Selection {
        public final String senderId;
        public final String serverInstanceId;
        public final String senderName;
        public final String sourceIpv4;
        public final int controlPort;
        public final String profile;

        Selection(SenderAdvertisement sender, String profile) {
            this.senderId = sender.senderId;
            this.serverInstanceId = sender.serverInstanceId;
            this.senderName = sender.senderName;
            this.sourceIpv4 = sender.sourceIpv4;
            this.controlPort = sender.controlPort;
            this.profile = profile;
        }

        private Selection(PersistedSession session) {
            this.senderId = session.senderId;
            this.serverInstanceId = session.serverInstanceId;
            this.senderName = "已恢复电脑";
            this.sourceIpv4 = session.sourceIpv4;
            this.controlPort = session.controlPort;
            this.profile = session.profile;
        }
    }

    /**
     * Holds what a Selection needs to be rebuilt across restarts, without a sender name; the
     * Selection(PersistedSession) constructor supplies a fixed name.
     */
    public static final class PersistedSession {
        public final String senderId;
        public final String serverInstanceId;
        public final String sourceIpv4;
        public final int controlPort;
        public final String profile;

        private PersistedSession(Selection selection) {
            this(
                    selection.senderId,
                    selection.serverInstanceId,
                    selection.sourceIpv4,
                    selection.controlPort,
                    selection.profile
            );
        }

        private PersistedSession(
                String senderId,
                String serverInstanceId,
                String sourceIpv4,
                int controlPort,
                String profile
        ) {
            this.senderId = senderId;
            this.serverInstanceId = serverInstanceId;
            this.sourceIpv4 = sourceIpv4;
            this.controlPort = controlPort;
            this.profile = profile;
        }

        public static PersistedSession create(
                String senderId,
                String serverInstanceId,
                String sourceIpv4,
                int controlPort,
                String profile
        ) {
            // Invalid input yields null rather than an exception: any empty identifier, a control
            // port other than 8790, or a profile outside SenderAdvertisement.STARTUP_PROFILES.
            if (senderId == null || senderId.length() == 0
                    || serverInstanceId == null || serverInstanceId.length() == 0
                    || sourceIpv4 == null || sourceIpv4.length() == 0
                    || controlPort != 8790
                    || !SenderAdvertisement.STARTUP_PROFILES.contains(profile)) {
                return null;
            }
            return new PersistedSession(
                    senderId,
                    serverInstanceId,
                    sourceIpv4,
                    controlPort,
                    profile
            );
        }
    }

    /**
     * Operation is "start" or "stop", and status is one of the five values applySessionStatus
     * accepts. The recovered flag marks a session rebuilt from persisted data and is carried into
     * later states.
     */
    public static final class SessionState {
        public final String operation;
        public final String requestId;
        public final String status;
        public final Selection selection;
        public final boolean recovered;

        SessionState(String operation, String requestId, String status, Selection selection) {
            this(operation, requestId, status, selection, false);
        }

        SessionState(
                String operation,
                String requestId,
                String status,
                Selection selection,
                boolean recovered
        ) {
            this.operation = operation;
            this.requestId = requestId;
            this.status = status;
            this.selection = selection;
            this.recovered = recovered;
        }
    }

    private final Listener listener;
    private final SessionInvalidationListener sessionInvalidationListener;
    private List<SenderAdvertisement> senders = Collections.emptyList();
    /**
     * Maps each senderId to the profile it last focused, stored by name so it still applies after
     * the sender's profile list changes; stale entries are removed in rememberedProfileIndex.
     */
    private final Map<String, String> rememberedProfiles =
            new HashMap<String, String>();
    private String focusedSenderId;
    /**
     * An index into profilesOf(focused sender), not into startupProfiles alone.
     */
    private int focusedProfileIndex;
    private Selection confirmedSelection;
    private SessionState sessionState;
    /**
     * The three rollback fields that follow are a copy of the state taken by beginSessionRequest;
     * a non-null rollbackRequestId means that copy is still held.
     */
    private Selection rollbackConfirmedSelection;
    private SessionState rollbackSessionState;
    private String rollbackRequestId;
    /**
     * Becomes true once the session's instance is advertised in a non-idle state, so a later
     * return to idle counts as the session ending.
     */
    private boolean sessionObservedNonIdle;
    private boolean rollbackObservedNonIdle;
    /**
     * A persisted session waiting for its sender instance to appear in updateSenders.
     */
    private PersistedSession pendingRecovery;
    private PersistedSession rollbackPendingRecovery;
    /** The TV's own profiles, which every PC's list ends with: 4K, reached by a quality change. */
    private List<String> tvProfiles = Collections.emptyList();

    public ReceiverHomeController(Listener listener) {
        this(listener, new SessionInvalidationListener() {
            @Override public void onSessionInvalidated(SessionState state) {
                // No-op default.
            }
        });
    }

    public ReceiverHomeController(
            Listener listener,
            SessionInvalidationListener sessionInvalidationListener
    ) {
        if (listener == null) throw new NullPointerException("listener");
        if (sessionInvalidationListener == null) {
            throw new NullPointerException("sessionInvalidationListener");
        }
        this.listener = listener;
        this.sessionInvalidationListener = sessionInvalidationListener;
    }

    /**
     * The order matters: migration runs before the confirmed-selection check, so a sender that
     * only changed address keeps its confirmed selection instead of failing the address
     * comparison.
     */
    public synchronized void updateSenders(List<SenderAdvertisement> nextSenders) {
        List<SenderAdvertisement> copy = nextSenders == null
                ? Collections.<SenderAdvertisement>emptyList()
                : Collections.unmodifiableList(
                        new ArrayList<SenderAdvertisement>(nextSenders));
        String previousSenderId = focusedSenderId;
        senders = copy;
        // Focus follows the senderId, even if that sender now reports a different server instance.
        int sameIndex = indexOfSender(previousSenderId);
        if (sameIndex < 0) {
            focusedSenderId = senders.isEmpty() ? null : senders.get(0).senderId;
            // A newly focused sender starts on its remembered profile, or else on the default
            // profile.
            focusedProfileIndex = rememberedProfileIndex(focusedSender());
        } else {
            focusedSenderId = senders.get(sameIndex).senderId;
            clampProfileFocus();
        }
        recoverPersistedSession();
        migrateActiveSessionRoute();
        if (confirmedSelection != null) {
            SenderAdvertisement confirmedSender = senderInstance(
                    confirmedSelection.senderId,
                    confirmedSelection.serverInstanceId
            );
            // Clears the confirmation if the exact instance is gone, its address or port differs,
            // or its startup profiles no longer include the confirmed profile.
            if (confirmedSender == null
                    || !confirmedSelection.sourceIpv4.equals(confirmedSender.sourceIpv4)
                    || confirmedSelection.controlPort != confirmedSender.controlPort
                    || !confirmedSender.startupProfiles.contains(
                            confirmedSelection.profile)) {
                confirmedSelection = null;
            }
        }
        // The invalidation listener runs before notifyListener, so it sees the ended session
        // before the home listener sees the cleared snapshot.
        SessionState invalidated = invalidatedSessionState();
        if (invalidated != null) {
            sessionState = null;
            confirmedSelection = null;
            sessionObservedNonIdle = false;
            clearRollbackState();
            sessionInvalidationListener.onSessionInvalidated(invalidated);
        }
        notifyListener();
    }

    /**
     * Returns the current session if the advertisements show it has ended, or null otherwise; it
     * also records whether the instance has been seen non-idle. A session whose senderId is not
     * advertised at all is kept.
     */
    private SessionState invalidatedSessionState() {
        SessionState state = sessionState;
        if (state == null) return null;
        Selection selection = state.selection;
        SenderAdvertisement sameInstance = senderInstance(
                selection.senderId, selection.serverInstanceId);
        SenderAdvertisement sameSender = senderById(selection.senderId);
        // For example, a start still "accepted" while the instance reports idle is not
        // invalidated, because the sender may not have begun yet.
        if (sameInstance != null && !"idle".equals(sameInstance.state)) {
            sessionObservedNonIdle = true;
        }
        // Reaching status "ready" or "failed", or being a stop request, also counts as proof of
        // activity, so idle afterwards ends the session.
        boolean demonstratedActive = sessionObservedNonIdle
                || "ready".equals(sessionState.status)
                || "failed".equals(sessionState.status)
                || "stop".equals(sessionState.operation);
        // The same senderId under a different serverInstanceId means the sender restarted.
        boolean lostSender = sameInstance == null && sameSender != null;
        boolean lostProfile = sameInstance != null
                && !sameInstance.startupProfiles.contains(selection.profile);
        boolean returnedIdle = sameInstance != null
                && "idle".equals(sameInstance.state)
                && demonstratedActive;
        return lostSender || lostProfile || returnedIdle ? sessionState : null;
    }

    /**
     * If the session's instance reappears at a new address or port and still offers the profile,
     * the selection is rebuilt at that route. Operation, request id, status and recovered flag are
     * kept.
     */
    private void migrateActiveSessionRoute() {
        SessionState state = sessionState;
        if (state == null) return;
        Selection selection = state.selection;
        SenderAdvertisement instance = senderInstance(
                selection.senderId, selection.serverInstanceId);
        if (instance == null || !instance.startupProfiles.contains(selection.profile)) {
            return;
        }
        if (selection.sourceIpv4.equals(instance.sourceIpv4)
                && selection.controlPort == instance.controlPort) return;
        Selection routed = new Selection(instance, selection.profile);
        sessionState = new SessionState(
                sessionState.operation,
                sessionState.requestId,
                sessionState.status,
                routed,
                sessionState.recovered
        );
        // The confirmation moves with the session only when it names the same instance, which
        // keeps the check in updateSenders from dropping it.
        if (confirmedSelection != null
                && confirmedSelection.senderId.equals(routed.senderId)
                && confirmedSelection.serverInstanceId.equals(routed.serverInstanceId)) {
            confirmedSelection = routed;
        }
    }

    /**
     * Does nothing while a session exists. An absent sender means keep waiting. A different
     * instance of the same sender, a missing profile or an idle state drops the pending recovery.
     * Other states, apart from "starting" and "streaming", also mean keep waiting.
     */
    private void recoverPersistedSession() {
        if (pendingRecovery == null || sessionState != null) return;
        SenderAdvertisement instance = senderInstance(
                pendingRecovery.senderId, pendingRecovery.serverInstanceId);
        SenderAdvertisement sameSender = senderById(pendingRecovery.senderId);
        if (instance == null) {
            if (sameSender != null) invalidatePendingRecovery(pendingRecovery);
            return;
        }
        Selection recovered = new Selection(instance, pendingRecovery.profile);
        if (!instance.startupProfiles.contains(pendingRecovery.profile)
                || "idle".equals(instance.state)) {
            invalidatePendingRecovery(pendingRecovery);
            return;
        }
        if (!"starting".equals(instance.state)
                && !"streaming".equals(instance.state)) return;
        pendingRecovery = null;
        // Rebuild a ready session for a sender that is still starting or streaming.
        confirmedSelection = recovered;
        // The rebuilt session is "ready" and marked recovered. That flag lets a later stop
        // answered "busy" clear it in applySessionStatus.
        sessionState = new SessionState(
                "start",
                "recovered-session",
                "ready",
                recovered,
                true
        );
        // Marks the session active, so the sender going idle later invalidates it.
        sessionObservedNonIdle = true;
    }

    /**
     * Does not notify the home listener. It is reached only from updateSenders,
     * which notifies at the end.
     */
    private void invalidatePendingRecovery(PersistedSession invalid) {
        // Reports a failed recovered start carrying the persisted route, so listeners can tell it
        // apart from a live session.
        pendingRecovery = null;
        sessionInvalidationListener.onSessionInvalidated(new SessionState(
                "start",
                "recovered-session",
                "failed",
                new Selection(invalid),
                true
        ));
    }

    /**
     * Saves the current profile before leaving a sender, then moves with wraparound: with 3
     * senders, focus on index 0 and delta -1, wrap(-1, 3) gives 2.
     */
    public synchronized void moveSender(int delta) {
        if (senders.isEmpty() || delta == 0) return;
        rememberFocusedProfile();
        int index = indexOfSender(focusedSenderId);
        if (index < 0) index = 0;
        int next = wrap(index + delta, senders.size());
        focusedSenderId = senders.get(next).senderId;
        focusedProfileIndex = rememberedProfileIndex(focusedSender());
        // Changing focus withdraws any local confirmation.
        confirmedSelection = null;
        notifyListener();
    }

    public synchronized void moveProfile(int delta) {
        SenderAdvertisement sender = focusedSender();
        if (sender == null || delta == 0) return;
        // Wraps within the combined list: with 4 profiles, index 3 and delta 1, focus moves to 0.
        focusedProfileIndex = wrap(focusedProfileIndex + delta, profilesOf(sender).size());
        rememberFocusedProfile();
        confirmedSelection = null;
        notifyListener();
    }

    public synchronized boolean selectProfile(String profile) {
        SenderAdvertisement sender = focusedSender();
        if (sender == null || profile == null) return false;
        // Matches the profile name against the PC profiles followed by the TV profiles; an unknown
        // name returns false and changes nothing.
        int index = profilesOf(sender).indexOf(profile);
        if (index < 0) return false;
        focusedProfileIndex = index;
        rememberFocusedProfile();
        confirmedSelection = null;
        notifyListener();
        return true;
    }

    /** Sets the TV's own profiles, once it knows which it can show. */
    public synchronized void offerProfiles(List<String> profiles) {
        // The profile list length may change here, so focus is re-checked against the new combined
        // list.
        tvProfiles = Collections.unmodifiableList(new ArrayList<String>(profiles));
        clampProfileFocus();
        notifyListener();
    }

    /** What the focus moves over: the PC's startup profiles, then the TV's own. */
    private List<String> profilesOf(SenderAdvertisement sender) {
        // Builds a new list on each call. Indexes below startupProfiles.size() name PC profiles,
        // and the rest name TV profiles.
        List<String> profiles = new ArrayList<String>(sender.startupProfiles);
        profiles.addAll(tvProfiles);
        return profiles;
    }

    /**
     * Only records the choice locally; sending it is left to the caller through
     * beginSessionRequest.
     */
    public synchronized Selection confirmLocally() {
        SenderAdvertisement sender = focusedSender();
        if (sender == null) return null;
        String profile = profilesOf(sender).get(focusedProfileIndex);
        confirmedSelection = new Selection(sender, profile);
        notifyListener();
        return confirmedSelection;
    }

    public synchronized Snapshot snapshot() {
        SenderAdvertisement sender = focusedSender();
        String profile = sender == null
                ? null : profilesOf(sender).get(focusedProfileIndex);
        return new Snapshot(senders, sender, profile, confirmedSelection, sessionState);
    }

    /**
     * Returns false without changing anything for an unknown operation, a missing selection or
     * request id, or a session that canReplaceSessionState refuses.
     */
    public synchronized boolean beginSessionRequest(
            String operation,
            Selection selection,
            String requestId
    ) {
        if (!"start".equals(operation)
                && !"stop".equals(operation)) return false;
        if (selection == null || requestId == null || requestId.length() == 0) return false;
        if (!canReplaceSessionState(operation, selection)) return false;

        // Saves the current state so rollbackSessionRequest can restore it if the request is never
        // delivered.
        rollbackRequestId = requestId;
        rollbackConfirmedSelection = confirmedSelection;
        rollbackSessionState = sessionState;
        rollbackObservedNonIdle = sessionObservedNonIdle;
        rollbackPendingRecovery = pendingRecovery;
        // A stop sent for a recovered session stays marked recovered, so a "busy" reply can still
        // clear it.
        boolean recoveredOwnership = sessionState != null && sessionState.recovered;
        // Cleared so a later updateSenders cannot rebuild the old session over this request.
        pendingRecovery = null;
        sessionState = new SessionState(
                operation, requestId,
                "accepted", selection,
                recoveredOwnership
        );
        // The new request must show activity again before the instance going idle invalidates it.
        sessionObservedNonIdle = false;
        notifyListener();
        return true;
    }

    /** Drops the saved rollback state of the current request. */
    public synchronized boolean commitSessionRequest(
            String operation, String requestId) {
        if (!matchesCurrentRequest(operation, requestId)
                || !requestId.equals(rollbackRequestId)) return false;
        clearRollbackState();
        notifyListener();
        return true;
    }

    public synchronized boolean rollbackSessionRequest(
            String operation,
            String requestId
    ) {
        if (!matchesCurrentRequest(operation, requestId)) return false;
        // Only the request that saved the rollback state may restore it.
        if (!requestId.equals(rollbackRequestId)) return false;
        // Restores every saved field, including a pending recovery that beginSessionRequest had
        // cleared.
        sessionState = rollbackSessionState;
        confirmedSelection = rollbackConfirmedSelection;
        sessionObservedNonIdle = rollbackObservedNonIdle;
        pendingRecovery = rollbackPendingRecovery;
        clearRollbackState();
        notifyListener();
        return true;
    }

    private boolean matchesCurrentRequest(String operation, String requestId) {
        return sessionState != null && operation != null && requestId != null
                && operation.equals(sessionState.operation)
                && requestId.equals(sessionState.requestId);
    }

    private void clearRollbackState() {
        rollbackRequestId = null;
        rollbackSessionState = null;
        rollbackConfirmedSelection = null;
        rollbackObservedNonIdle = false;
        rollbackPendingRecovery = null;
    }

    /**
     * A start is allowed only with no session, or over a session whose status is "failed" or
     * "busy". A stop must target the same sender instance. It may replace any start, but not a
     * stop still "accepted" or "starting".
     */
    private boolean canReplaceSessionState(String operation, Selection selection) {
        if (sessionState == null) return "start".equals(operation);
        if ("start".equals(operation)) {
            return "failed".equals(sessionState.status)
                    || "busy".equals(sessionState.status);
        }
        // Stop applies only to the same sender instance; after a stop, only once
        // that stop is no longer accepted or starting.
        if (!sessionState.selection.senderId.equals(selection.senderId)
                || !sessionState.selection.serverInstanceId.equals(
                        selection.serverInstanceId)) return false;
        if ("start".equals(sessionState.operation)) return true;
        return !"accepted".equals(sessionState.status)
                && !"starting".equals(sessionState.status);
    }

    /**
     * Ignores replies for any other operation or request id, and any status outside the five known
     * values.
     */
    public synchronized boolean applySessionStatus(
            String operation,
            String requestId,
            String status
    ) {
        if (sessionState == null) return false;
        if (!sessionState.operation.equals(operation)
                || !sessionState.requestId.equals(requestId)) return false;
        if (!"accepted".equals(status)
                && !"starting".equals(status)
                && !"ready".equals(status)
                && !"failed".equals(status)
                && !"busy".equals(status)) return false;
        // Any valid reply means the request reached the sender, so rollback is no longer possible.
        clearRollbackState();
        // A stop that reaches "ready" ends the session, and so does "busy" on a recovered session.
        if ("stop".equals(operation)
                && ("ready".equals(status)
                || (sessionState.recovered
                        && "busy".equals(status)))) {
            sessionState = null;
            confirmedSelection = null;
            pendingRecovery = null;
            sessionObservedNonIdle = false;
            notifyListener();
            return true;
        }
        // In every other case only the status changes; the selection and recovered flag carry
        // over.
        sessionState = new SessionState(
                operation,
                requestId,
                status,
                sessionState.selection,
                sessionState.recovered
        );
        notifyListener();
        return true;
    }

    public synchronized Selection activeSessionSelection() {
        return sessionState == null ? null : sessionState.selection;
    }

    /** Clears the session state and any pending recovery. */
    public synchronized void clearSessionState() {
        // Returns early without notifying when there is nothing to clear.
        if (sessionState == null && pendingRecovery == null) return;
        sessionState = null;
        pendingRecovery = null;
        sessionObservedNonIdle = false;
        clearRollbackState();
        notifyListener();
    }

    /** Stores a persisted session to recover once its sender is advertised. */
    public synchronized void restorePersistedSession(PersistedSession persisted) {
        // Ignored while a session exists. The listener is not notified, and recovery is attempted
        // at the next updateSenders.
        if (sessionState != null || persisted == null) return;
        pendingRecovery = persisted;
    }

    /**
     * While a request awaits its outcome, this returns what would be left after a rollback, so
     * nothing is persisted for a request that may be undone.
     */
    public synchronized PersistedSession persistedSession() {
        if (rollbackRequestId != null) {
            if (rollbackPendingRecovery != null) return rollbackPendingRecovery;
            return persistedSession(rollbackSessionState);
        }
        if (pendingRecovery != null) return pendingRecovery;
        return persistedSession(sessionState);
    }

    /**
     * Builds from the state's selection whatever the status, except for a busy start.
     */
    private static PersistedSession persistedSession(SessionState state) {
        if (state == null
                || ("start".equals(state.operation)
                        && "busy".equals(state.status))) {
            // A busy start is not persisted.
            return null;
        }
        return new PersistedSession(state.selection);
    }

    /**
     * Runs while the caller holds the lock, so the listener is called synchronously inside it.
     */
    private void notifyListener() {
        listener.onHomeChanged(snapshot());
    }

    private SenderAdvertisement focusedSender() {
        int index = indexOfSender(focusedSenderId);
        return index < 0 ? null : senders.get(index);
    }

    /**
     * Returns -1 for a null id or a sender not in the list, and otherwise the first match.
     */
    private int indexOfSender(String senderId) {
        if (senderId == null) return -1;
        for (int i = 0; i < senders.size(); i++) {
            if (senderId.equals(senders.get(i).senderId)) return i;
        }
        return -1;
    }

    /**
     * Both ids must match; senderById matches on senderId alone.
     */
    private int indexOfSenderInstance(String senderId, String serverInstanceId) {
        for (int i = 0; i < senders.size(); i++) {
            SenderAdvertisement sender = senders.get(i);
            if (senderId.equals(sender.senderId)
                    && serverInstanceId.equals(sender.serverInstanceId)) return i;
        }
        return -1;
    }

    private SenderAdvertisement senderInstance(String senderId, String serverInstanceId) {
        int index = indexOfSenderInstance(senderId, serverInstanceId);
        return index < 0 ? null : senders.get(index);
    }

    private SenderAdvertisement senderById(String senderId) {
        int index = indexOfSender(senderId);
        return index < 0 ? null : senders.get(index);
    }

    /**
     * A remembered profile beats the current index. Otherwise the index is kept if it is still in
     * range, or reset to the default.
     */
    private void clampProfileFocus() {
        SenderAdvertisement sender = focusedSender();
        if (sender == null) {
            focusedProfileIndex = 0;
            return;
        }
        if (rememberedProfiles.containsKey(sender.senderId)) {
            focusedProfileIndex = rememberedProfileIndex(sender);
            return;
        }
        if (focusedProfileIndex < 0 || focusedProfileIndex >= profilesOf(sender).size()) {
            focusedProfileIndex = defaultProfileIndex(sender);
        }
    }

    /**
     * Does nothing when no sender is focused or the index is out of range.
     */
    private void rememberFocusedProfile() {
        SenderAdvertisement sender = focusedSender();
        if (sender == null || focusedProfileIndex < 0
                || focusedProfileIndex >= profilesOf(sender).size()) return;
        rememberedProfiles.put(
                sender.senderId,
                profilesOf(sender).get(focusedProfileIndex)
        );
    }

    /**
     * A remembered name no longer offered is removed, and focus falls back to the default.
     */
    private int rememberedProfileIndex(SenderAdvertisement sender) {
        if (sender == null) return 0;
        String profile = rememberedProfiles.get(sender.senderId);
        int index = profile == null ? -1 : profilesOf(sender).indexOf(profile);
        if (index >= 0) return index;
        rememberedProfiles.remove(sender.senderId);
        return defaultProfileIndex(sender);
    }

    /**
     * The index is taken from startupProfiles, which begin profilesOf, so it is also valid in the
     * combined list.
     */
    private static int defaultProfileIndex(SenderAdvertisement sender) {
        if (sender == null) return 0;
        int index = sender.startupProfiles.indexOf(DEFAULT_PROFILE);
        if (index < 0) {
            index = sender.startupProfiles.indexOf("h2641080p60");
        }
        return index >= 0 ? index : 0;
    }

    /**
     * Java's % keeps the dividend's sign, so negatives are shifted up: wrap(-1, 4) is -1 % 4 = -1,
     * plus 4, giving 3.
     */
    private static int wrap(int value, int size) {
        int result = value % size;
        return result < 0 ? result + size : result;
    }
}
