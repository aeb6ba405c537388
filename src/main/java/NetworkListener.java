import java.util.Hashtable;

/**
 * What the multiplayer client reports back: the answer to each request, the server's events and
 * the loss of the game connection.
 */
public interface NetworkListener {
    void onLoginResult(int code);

    void onRegisterResult(int code);

    void onLogoutResult(int code);

    void onSubscriptionsResult(int code, String[] subscriptionList);

    void onInvitationsResult(int code, String[] gameList);

    void onJoinResult(int code);

    void onGameStartResult(int code);

    void onGameClosed(int code);

    void onHighscoreSubmitted(int code, String message);

    void onHighscorePage(int code, String[] pageData);

    void onConnectionError(int code, int detail);

    void onEvent(int type, Hashtable data);
}
