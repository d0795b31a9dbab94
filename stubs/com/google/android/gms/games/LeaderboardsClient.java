// Stand-in for Play Games' LeaderboardsClient (com.google.android.gms.games); scores kept in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the best submitted score per leaderboard id in a static map (one player, all time spans
 * and collections alike).
 */
public class LeaderboardsClient {

    /** Action of the leaderboard screen Intent; nothing on this device handles it. */
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.STAND_IN_SHOW_LEADERBOARD";
    /** Extra of that Intent holding the leaderboard id. */
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    /**
     * Lives only for the process and is shared by every client; Play Games keeps scores on its
     * server per player.
     */
    private static final Map<String, Long> bestScores = new HashMap<>();

    LeaderboardsClient() {
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    /** Keeps the score if it beats the stored one. */
    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        Long best = bestScores.get(leaderboardId);
        // Higher always wins here; Play Games follows the leaderboard's configured order, which
        // may favour lower scores.
        if (best == null || score > best) {
            bestScores.put(leaderboardId, score);
        }
        return Tasks.forResult(null);
    }

    /**
     * Succeeds with the stored best score; fails (ApiException, CommonStatusCodes.ERROR) while the
     * leaderboard has none, so a successful result always holds a non-null score.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId,
            int span, int leaderboardCollection) {
        final Long best = bestScores.get(leaderboardId);
        if (best == null) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.ERROR, "No score on this leaderboard yet")));
        }
        LeaderboardScore score = new LeaderboardScore() {
            @Override
            public long getRawScore() {
                return best;
            }
        };
        return Tasks.forResult(new AnnotatedData<>(score));
    }
}
