package app.net;

/**
 * Constructed by PrimaryRefreshService, which never calls it; it holds no behaviour yet.
 */
public class PresenceClient {
}
