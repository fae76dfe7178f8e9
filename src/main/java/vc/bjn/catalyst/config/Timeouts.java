package vc.bjn.catalyst.config;

public interface Timeouts {
    // Sleeper cell
    int SLEEPER_CELL_HTTP_CLIENT = 15000; // This number can't be higher than SLEEPER_CELL_CONSUMER_FROM_STORM
    int SLEEPER_CELL_HTTP_SERVER = 15000;
    int SLEEPER_CELL_TELNET_CLIENT = 15000;
    int SLEEPER_CELL_SSH_CLIENT = 15000;
    int SLEEPER_CELL_SOCKET_CLIENT = 2000;
    int STORM_WAITING_FOR_SLEEPER_CELL = 30000;
    int SLEEPER_CELL_CHECK_HELLO_TO_STORM = 2000;
    int SLEEPER_CELL_CONSUMER_FROM_STORM = 120000;
    int SLEEPER_CELL_ENCRYPTION_VALIDATION = 5000;

    // Storm
    int ICE_HTTP_CONNECT = 2000; // How long we wait for the ICE to connect
    int ICE_HTTP_READ = 36000; // How long we wait for the ICE to respond

    // AMQP Service
    int AMQP_CONNECTION_RESET = 36000;
    int AMQP_CONSUMER = 20000;
    int AMQP_CLUSTER_CHECK_HELLO = 2000;
    int AMQP_CLUSTER_CHECK_STALE = 120000;

    // Reply router
    int REPLY_ROUTER_CONSUMER_SOFT = 64000;
    int REPLY_ROUTER_CONSUMER_HARD = 95000;

    // Web Services
    int WEBSTOMP_SESSION = 10000;

    // Control
    int ICE_MEETING_LIST_DIALOG_AUTODISMISS = 60000;

    // Hazelcast
    int HAZELCAST_LOCK = 600000;
}
