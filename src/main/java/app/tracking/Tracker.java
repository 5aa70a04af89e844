package app.tracking;

/**
 * The owner a TimeoutWatcher reports to and a BeaconSender is made for. It holds no connection, so
 * a timeout has nothing to release.
 */
final class Tracker {

  final void onTimeout() {
  }
}
