/*
 * Keeps one AMQP consumer per topic and repairs them as the connection changes.
 * startConsumerForQueue opens a channel, declares and binds the topic's queue, and records the
 * consumer in two maps: one keyed by consumer tag, one by topic. The private checkConsumers walk
 * compares those maps with each handler's tag and passes every problem to a ConsumerCheckActions
 * strategy. Three strategies are used: repairing, read-only health, and post-recovery restart.
 * Recovery callbacks set a flag and a start time, which suppress connection resets and consumer
 * restarts for 30 seconds.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.AMQImpl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.config.Timeouts;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.listenerservice.listener.delivery.AbstractTenaciousConsumerManager;
import vc.bjn.catalyst.listenerservice.listener.delivery.ConnectionShutdownReasonParser;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ReplyProvider;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionHolder;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;
import vc.bjn.catalyst.remote.amqp.AmqpEventHandler;

@Component
@EnableScheduling
@Profile("amqp")
public class TenaciousConsumerManager extends AbstractTenaciousConsumerManager implements AmqpEventHandler
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TenaciousConsumerManager.class);

	@Autowired
	private Provider<Channel> channelProvider;
	
	@Autowired
	private AmqpConnectionHolder connectionHolder;
	
	@Autowired
	private ConnectionShutdownReasonParser shutdownParser;
	
	@Value("${amqp.username}")
	private String amqpUsername; 

	/**
	 * Keys are the tags the broker returned from basicConsume. Entries leave only through
	 * notifyConsumerCancelled or the clear in cancelAllConsumers.
	 */
	protected Map<String, TenaciousConsumer> cTagToConsumerMap = new ConcurrentHashMap<>();
	/**
	 * Entries are added in startConsumerForQueue and never removed here, so every topic ever
	 * started is checked and re-created on each pass.
	 */
	protected Map<String, DeliveryHandler> topicToHandlerMap = new ConcurrentHashMap<>();
	
	/**
	 * Starts the 4-minute grace period before checkConsumers applies its no-delivery timeout. It
	 * is reset when the first consumer starts, on recovery and on connection replacement.
	 */
	protected volatile long connectTime = System.currentTimeMillis();
	/**
	 * Set in onRecoveryStarted; together with recoveryInProgress it defines a RECOVERY_TIMEOUT
	 * window in which restarts are skipped.
	 */
	protected volatile long recoveryStartTime = 0;
	
	private volatile AtomicBoolean recoveryInProgress = new AtomicBoolean(false);
	
	/**
	 * Milliseconds. A recovery flag older than this is treated as stale, and resets proceed
	 * anyway.
	 */
	private static final long RECOVERY_TIMEOUT = 30000l;
	
	/**
	 * Each call takes a new channel from the provider with a prefetch of 20 unacknowledged
	 * messages. Consuming uses manual acknowledgement and noLocal. On an IOException or
	 * NullPointerException the channel is closed and the exception rethrown. Calling it again for
	 * a topic overwrites that topic's handler entry. The old tag then stays in cTagToConsumerMap
	 * until checkConsumers reports it as defunct.
	 */
	@Override
	public void startConsumerForQueue(DeliveryHandler delegate, String topic) throws IOException 
	{
		LOGGER.info("Starting consumer for topic {}", topic);	
		// An empty map means this is the first consumer, so the grace period is measured from now.
		if (cTagToConsumerMap.isEmpty())
		{
			connectTime = System.currentTimeMillis();	
		}
		Channel channel = channelProvider.get();
		String consumerTag;
		try
		{
			channel.basicQos(20);
			
			String queueName = getQueue(topic, channel);
			TenaciousConsumer consumerWrapper = new TenaciousConsumer(channel, this, delegate, getExchangeName());
			delegate.setReplyProvider(consumerWrapper);
			consumerTag = AmqpConnectionParams.generateConsumerTag(consumerWrapper, queueName);
			// The broker's returned tag is kept, not the generated one, because lookups use the
			// tag the broker reports.
			consumerTag = channel.basicConsume(queueName, false, consumerTag, true, false, null, consumerWrapper);
			delegate.setConsumerTag(consumerTag);
			cTagToConsumerMap.put(consumerTag, consumerWrapper);
			topicToHandlerMap.put(topic, delegate);
		}
		catch(IOException | NullPointerException e)
		{
			LOGGER.error("Got exception while trying to start consumer for topic {}", topic, e);
			try
			{
				// The channel is closed so a failed subscription leaves no open channel behind.
				// The rethrown NullPointerException is not caught by checkConsumers and escapes
				// it.
				channel.close();
			}
			catch (Throwable e2)
			{
				LOGGER.warn("Got exception closing channel after failed subscription", e2);
			}
			throw e;
		}
		LOGGER.info("Consuming started for topic {}, cTag is {}", topic, consumerTag);	
	}

	/**
	 * The queue is named after the topic and is declared non-durable, non-exclusive and
	 * auto-delete. It is unbound and then bound again to the enterprise exchange under the topic
	 * as routing key.
	 */
	private String getQueue(String topic, Channel channel) throws IOException 
	{
		String queueName = channel.queueDeclare(topic, false, false, true, null).getQueue();
		try
		{
			channel.queueUnbind(queueName, getExchangeName(), topic);
		}
		catch (IOException e)
		{
			// ignore; the binding is recreated below.
		}
		channel.queueBind(queueName, getExchangeName(), topic);
		LOGGER.info("Created queue {}", queueName);
		return queueName;
	}
	
	/**
	 * The exchange name is derived from the configured AMQP username, so every binding and
	 * consumer of this instance uses the same exchange.
	 */
	protected String getExchangeName()
	{
		return AmqpConnectionParams.attendingExchangeForEnterprise(amqpUsername);
	}
	
	/**
	 * This is the repairing strategy used by the public checkConsumers(). Missing tags or
	 * consumers start a new consumer, and unhealthy ones are cancelled and restarted. Checking
	 * errors and long silence reset the connection. The check reports clean only when nothing
	 * changed or failed.
	 */
	class ConsumerManagementActions implements ConsumerCheckActions
	{
		@Override
		public void onMissingCtag(String topic, DeliveryHandler handler) throws IOException
		{
			TenaciousConsumerManager.this.handleMissingConsumer(topic, handler);
		}

		@Override
		public void onMissingConsumer(String topic, DeliveryHandler handler) throws IOException
		{
			TenaciousConsumerManager.this.handleMissingConsumer(topic, handler);
			
		}

		@Override
		public void onUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag,
				TenaciousConsumer wrapper) throws IOException
		{
			TenaciousConsumerManager.this.handleUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);
		}

		@Override
		public void onDefunctConsumer(String cTag, TenaciousConsumer wrapper)
		{
			// The first sighting asks politely. If the wrapper was cancelled more than 20 seconds
			// ago, removal is forced. For example, cancelled at t and checked at t+25000 ms, the
			// difference 25000 exceeds 20000, so the cancel is forced.
			if (!wrapper.isCancelled())
			{
				TenaciousConsumerManager.this.cancelConsumer(cTag, wrapper, false);
			}
			else if (System.currentTimeMillis() - wrapper.getCancelTime() > 20000)
			{
				TenaciousConsumerManager.this.cancelConsumer(cTag, wrapper, true);
			}
		}

		@Override
		public void onCheckingException()
		{
			TenaciousConsumerManager.this.restartConnection();
		}

		@Override
		public void onLongTimeout()
		{
			LOGGER.error("It has been excessively long since the last message was consumed by any consumer. Restarting connection.");
			TenaciousConsumerManager.this.restartConnection();
		}

		@Override
		public boolean onComplete(boolean errors) 
		{
			return !errors;
		}
	}
	
	/**
	 * This read-only strategy only clears its flag when a problem is found. Defunct consumers do
	 * not count against health. onComplete always returns true because isHealthy reads the flag
	 * instead.
	 */
	private static final class HealthCheckActions implements ConsumerCheckActions
	{
		private volatile boolean isHealthy = true;
		
		@Override
		public void onMissingCtag(String topic, DeliveryHandler handler) throws IOException
		{
			isHealthy = false;	
		}

		@Override
		public void onMissingConsumer(String topic, DeliveryHandler handler) throws IOException
		{
			isHealthy = false;
		}

		@Override
		public void onUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag,
				TenaciousConsumer wrapper) throws IOException
		{
			isHealthy = false;
		}

		@Override
		public void onDefunctConsumer(String cTag, TenaciousConsumer wrapper)
		{
			// ignore
		}

		@Override
		public void onCheckingException()
		{
			isHealthy = false;
		}

		@Override
		public void onLongTimeout()
		{
			isHealthy = false;
		}
				
		public boolean isHealthy()
		{
			return isHealthy;
		}

		@Override
		public boolean onComplete(boolean errors)
		{
			return true;
		}
	}

	@Override
	public boolean isHealthy()
	{
		// Runs the same walk as a repair, but since the actions only set a flag, nothing is
		// restarted or cancelled.
		HealthCheckActions actions = new HealthCheckActions();
		this.checkConsumers(actions);
		return actions.isHealthy();
	}

	@Override
	public boolean checkConsumers()
	{
		return this.checkConsumers(new ConsumerManagementActions());
	}
	
	/**
	 * Runs after recovery or replacement. It repairs consumers but never resets the connection,
	 * because exception and timeout actions do nothing. Defunct consumers are force-removed at
	 * once.
	 */
	private void restartConsumers()
	{	
		checkConsumers(new ConsumerCheckActions()
		{
			@Override
			public void onMissingCtag(String topic, DeliveryHandler handler) throws IOException
			{
				TenaciousConsumerManager.this.handleMissingConsumer(topic, handler);
			}

			@Override
			public void onMissingConsumer(String topic, DeliveryHandler handler) throws IOException
			{
				TenaciousConsumerManager.this.handleMissingConsumer(topic, handler);
			}

			@Override
			public void onUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag,
					TenaciousConsumer wrapper) throws IOException
			{
				TenaciousConsumerManager.this.handleUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);
			}

			@Override
			public void onDefunctConsumer(String cTag, TenaciousConsumer wrapper)
			{
				TenaciousConsumerManager.this.cancelConsumer(cTag, wrapper, true);
			}

			@Override
			public void onCheckingException()
			{
			}

			@Override
			public void onLongTimeout()
			{
			}

			@Override
			public boolean onComplete(boolean errors) 
			{
				return true;
			}
		});
	}
	
	/**
	 * An empty handler map returns true immediately. After 4 minutes since connectTime, the newest
	 * delivery across all handlers is checked. For example, with connectTime 0, now 300000 and
	 * newest delivery 50000, the gap 250000 exceeds 240000, so onLongTimeout fires and the check
	 * returns false before any per-topic check. If nothing was ever delivered, the latest time
	 * stays 0 and the timeout always fires. Otherwise each topic is tested for a null tag, an
	 * unknown tag, a closed channel or idleness, and then tags no handler references are reported
	 * as defunct.
	 */
	private boolean checkConsumers(ConsumerCheckActions actions)
	{
		LOGGER.info("Checking consumer health.");
		
		long latestDeliveryTime = 0;
		boolean consumersChanged = false;
		boolean errors = false;
		Set<Entry<String, DeliveryHandler>> handlers = this.topicToHandlerMap.entrySet();
		if (handlers.isEmpty())
		{
			// With no handlers registered, no consumers have been started yet.
			LOGGER.info("No handlers registered yet. We're done for now.");
			actions.onComplete(false);
			return true;
		}
		
		// 4 minutes
		if(System.currentTimeMillis() - connectTime > 240000)
		{
			for (DeliveryHandler deliveryHandler : this.topicToHandlerMap.values())
			{
				if (deliveryHandler.getLastDeliveryTime() > latestDeliveryTime)
				{
					latestDeliveryTime = deliveryHandler.getLastDeliveryTime();
				}
			}
			
			LOGGER.info("Latest delivery time is {}", latestDeliveryTime);
			
			// If 4 minutes since connection, and a long time (4 minutes) since last message consume, then
			// something is amiss.
			
			if (System.currentTimeMillis() - latestDeliveryTime > 240000)
			{
				actions.onLongTimeout();
				actions.onComplete(true);
				return false;
			}
		}	
		
		boolean thisCheckClean = true;
		
		try
		{
			Set<String> validCtags = new HashSet<>();
			
			for(Entry<String, DeliveryHandler> handler : handlers)		
			{
				String topic = handler.getKey();
				DeliveryHandler deliveryHandler = handler.getValue();
				String cTag = deliveryHandler.getConsumerTag();	
				try
				{
					if (cTag == null)
					{
						LOGGER.warn("Missing consumer tag for topic {}", topic);
						actions.onMissingCtag(topic, deliveryHandler);
						consumersChanged = true;
					}
					else
					{
						TenaciousConsumer wrapper = cTagToConsumerMap.get(cTag);
						if (wrapper == null)
						{
							LOGGER.warn("Consumer with tag {} for topic {} not found", cTag, topic);
							actions.onMissingConsumer(topic, deliveryHandler);
							consumersChanged = true;
						}
						else if (!wrapper.getChannel().isOpen())
						{
							LOGGER.warn("Consumer with tag {} for topic {} has a closed channel.", cTag, topic);
							actions.onUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);
							consumersChanged = true;
						}
						else if (System.currentTimeMillis() - wrapper.getLastDeliveryTime() > Timeouts.SLEEPER_CELL_CONSUMER_FROM_STORM)
						{
							LOGGER.warn("Consumer for topic {} with cTag{} has not received any messages in over {}ms.", topic, cTag, Timeouts.SLEEPER_CELL_CONSUMER_FROM_STORM);
							actions.onUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);
							consumersChanged = true;
						}
					}
				}
				finally
				{
					// The tag is read again after the action because a restart may have replaced
					// it, so the new tag is counted as valid and not treated as defunct.
					validCtags.add(deliveryHandler.getConsumerTag());
				}
			}
			
			// The key set is copied so that removeAll does not remove entries from the live map.
			Set<String> knownCtags = new HashSet<>(cTagToConsumerMap.keySet());
			knownCtags.removeAll(validCtags);
			
			for (String badCtag : knownCtags)
			{
				// The entry may have been removed since the copy was taken, so it is looked up
				// again and null is skipped.
				TenaciousConsumer badConsumer = cTagToConsumerMap.get(badCtag);
				
				if (badConsumer != null)
				{
					LOGGER.warn("Found defunct consumer with cTag {}.", badCtag);
					actions.onDefunctConsumer(badCtag, badConsumer);
				}
			}
		}
		catch(IOException e)
		{
			LOGGER.error("Got an exception during consumer check.", e);
			errors = true;
			actions.onCheckingException();
		}	
		finally
		{
			// onComplete runs even when an exception escapes, and its answer becomes the return
			// value.
			thisCheckClean = actions.onComplete(consumersChanged || errors);
		}
		
		LOGGER.info("Consumer health check completed.");
		
		return thisCheckClean;
	}
	
	/**
	 * The reset is skipped while a recovery started less than 30 seconds ago. A flag still set
	 * after that window does not block it. Reset failures are only logged.
	 */
	private void restartConnection()
	{
		if (recoveryInProgress.get() && System.currentTimeMillis() - this.recoveryStartTime < RECOVERY_TIMEOUT)
		{
			LOGGER.info("Connection reset requested, but recovery is in progress, so doing nothing for now.");
			return;
		}
		
		try
		{
			LOGGER.info("Initiating connection reset.");
			this.connectionHolder.resetConnection();
		}
		catch (IOException | TimeoutException | EncryptionException e)
		{
			// errors are logged rather than propagated.
			LOGGER.error("Unexpected problem resetting connection", e);
		}
	}

	/**
	 * Each consumer is cancelled without force, and then the map is cleared. The map ends up empty
	 * whether or not the broker confirms each cancel.
	 */
	private void cancelAllConsumers()
	{
		LOGGER.info("Cancelling all consumers.");
		
		Set<Entry<String, TenaciousConsumer>> entrySet = cTagToConsumerMap.entrySet();
		
		for (Entry<String, TenaciousConsumer> entry : entrySet)
		{
			cancelConsumer(entry.getKey(), entry.getValue(), false);
		}

		cTagToConsumerMap.clear();	
	}
	
	private void handleMissingConsumer(String topic, DeliveryHandler deliveryHandler) throws IOException
	{
		startConsumerForQueue(deliveryHandler, topic);	
	}
	
	/**
	 * Does nothing inside the recovery window. Otherwise it cancels the old consumer and starts a
	 * new one on a new channel.
	 */
	private void handleUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag,
			TenaciousConsumer wrapper) throws IOException 
	{
		if (recoveryInProgress.get() && System.currentTimeMillis() - this.recoveryStartTime < RECOVERY_TIMEOUT)
		{
			LOGGER.info("Consumer {} on topic {} is unhealthy, but a recovery is in progress, so doing nothing for now.",
					cTag, topic);
			return;
		}
		
		cancelConsumer(cTag, wrapper, false);
		startConsumerForQueue(deliveryHandler, topic);
	}
		
	/**
	 * Marks the wrapper as cancelling, then cancels on the consumer's own channel. Any failure
	 * there switches to forced removal. Without force, the map entry stays until the consumer
	 * reports its cancellation or a later defunct check forces it out.
	 */
	private void cancelConsumer(String cTag, TenaciousConsumer wrapper, boolean force)
	{
		LOGGER.info("Cancelling consumer with cTag={}, force={}", cTag, force);
		
		wrapper.onCancelling();
		
		Channel channel = channelProvider.get();
		
		try
		{
			wrapper.getChannel().basicCancel(cTag);
		}
		catch (IOException | NullPointerException | AlreadyClosedException e)
		{			
			LOGGER.warn("cTag {} has probably already been cancelled. Doing a forced removal.", cTag);
			force = true;
		}
		finally
		{
			try
			{
				channel.close();
			}
			catch (IOException|TimeoutException e)
			{
				LOGGER.error("Unexpected exception closing channel.", e);
			}
		}
		
		if (force)
		{
			this.notifyConsumerCancelled(wrapper, cTag);
		}
	}
	
	/**
	 * If the consumer's open connection is not the holder's active one, that connection is aborted
	 * with a 20000 ms timeout. The consumer is then cancelled without force in all cases.
	 */
	public void notifyCancelledConsumerStillRunning(TenaciousConsumer tenaciousConsumerWrapper, String consumerTag)
	{
		LOGGER.info("The consumer with cTag {}, which thought it was cancelled, has notified that it has received a message unexpectedly. Cancelling consumer.", consumerTag);
		
		Channel channel = tenaciousConsumerWrapper.getChannel();
		
		Connection connection;
		
		if (channel != null)
		{
			connection = channel.getConnection();
			
			if (connection != null && connection.isOpen())
			{
				if (!this.connectionHolder.isActiveConnection(connection))
				{
					LOGGER.info("This canceled consumer belongs to a different connection from the active one. This shouldn't really happen. Aborting its connection.");
					connection.abort(20000);
				}
			}
		}
		
		cancelConsumer(consumerTag, tenaciousConsumerWrapper, false);
	}
	
	/**
	 * Only connection-close reasons are examined; channel-level shutdowns are just logged.
	 */
	public void notifyConsumerShutdown(ReplyProvider tenaciousConsumerWrapper, String consumerTag, ShutdownSignalException sig)
	{
		LOGGER.info("Shutdown signal was delivered for cTag {}, with the reason {}, isHardError={}, isInitiatedByApplication={}",
				consumerTag, sig.getReason(), sig.isHardError(), sig.isInitiatedByApplication());
		
		if(sig.getReason() instanceof AMQImpl.Connection.Close)
		{
			handleConnectionClosure(sig);
		}
	}
	
	/**
	 * Removing the tag first means later checks no longer see this consumer, even if closing its
	 * channel fails.
	 */
	public void notifyConsumerCancelled(TenaciousConsumer tenaciousConsumerWrapper, String consumerTag)
	{
		LOGGER.info("Consumer with cTag {} has notified that it has been cancelled.", consumerTag);
		
		this.cTagToConsumerMap.remove(consumerTag);
		try
		{
			tenaciousConsumerWrapper.getChannel().close();
		}
		catch (AlreadyClosedException e)
		{
			LOGGER.warn("Defunct consumer's channel has already been closed for cTag {}.", consumerTag);
		}
		catch (IOException|TimeoutException e)
		{
			LOGGER.warn("Got an unexpected exception when trying to close defunct consumer channel for cTag {}.", consumerTag);
		}
	}
	
	@Override
	public void onConnectionFailure()
	{
	}

	/**
	 * Clears the recovery flag and restarts the grace period, so the restart pass is not blocked
	 * by the recovery window. It is synchronized with onRecoveryStarted.
	 */
	@Override
	public synchronized void onRecovery()
	{
		LOGGER.info("A recovery has recently taken place. Checking that everything looks good.");
		
		recoveryInProgress.compareAndSet(true, false);
		
		connectTime = System.currentTimeMillis();
		restartConsumers();
	}
	
	/**
	 * After cancelAllConsumers empties the map, every handler's tag is unknown, so
	 * restartConsumers starts a fresh consumer for each topic. The recovery flag is cleared only
	 * after that.
	 */
	@Override
	public void onConnectionReplaced()
	{
		LOGGER.info("The connection has recently been replaced. Restarting everything.");
		
		connectTime = System.currentTimeMillis();
		cancelAllConsumers();
		restartConsumers();
		recoveryInProgress.set(false);
	}

	@Override
	public void onConnectionShutdown(ShutdownSignalException cause)
	{
		LOGGER.info("Shutdown: message={}, reason={}", cause.getReference(), cause.getReason());
		
		if (cause.getReason() instanceof AMQImpl.Connection.Close)
		{
			handleConnectionClosure(cause);
		}
	}

	/**
	 * The close frame's reply text is parsed, and any action other than NONE shuts down the whole
	 * listener service with the parsed reason.
	 */
	private void handleConnectionClosure(ShutdownSignalException cause)
	{
		AMQImpl.Connection.Close close = (AMQImpl.Connection.Close) cause.getReason();
		String replyText = close.getReplyText();
		
		ConnectionShutdownReason reason = shutdownParser.parseDisconnectString(replyText);
		
		if (reason.getAction() != ConnectionForcedType.NONE)
		{	
			LOGGER.info("Got a forced shutdown frame. Action={}, message={}", reason.getAction(), reason.getMessage());
			ListenerServiceMain.shutdown(reason);
		}
	}

	/**
	 * Opens the 30-second window during which restartConnection and handleUnhealthyConsumer do
	 * nothing.
	 */
	@Override
	public synchronized void onRecoveryStarted()
	{
		LOGGER.info("An automatic recovery has started.");
		recoveryInProgress.compareAndSet(false, true);
		recoveryStartTime = System.currentTimeMillis();
	}
}
