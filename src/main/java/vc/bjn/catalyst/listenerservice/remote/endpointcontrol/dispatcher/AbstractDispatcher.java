package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

/**
 * Base of every {@link Dispatcher}.
 */
public abstract class AbstractDispatcher implements Dispatcher {
}
