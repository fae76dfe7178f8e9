/*
 * Profile name constants for @Profile annotations, letting each operating mode decide which beans,
 * such as listener settings, Spring creates.
 */
package vc.bjn.catalyst.listenerservice.config;

/**
 * Different operating modes for the Listener Service.
 */
public interface Profiles {

    String DEFAULT = "default";
    String SETUP = "setup";
    String AMQP = "amqp";
    String WEBSTOMP = "webstomp";
    String EXCHANGE_AUTODISCOVER = "exchange-autodiscover";
    String VERSIONCHECK = "versioncheck";
    String KEYPAIR = "keypair";
    String PROXYCHECK = "proxycheck";
    String CODE_RECEIVE = "codereceive";
}
