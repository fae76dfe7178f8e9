/*
 * Controls a room video endpoint by sending text commands over SSH. It can dial, hang up, read
 * call and mute state, toggle mute, and replace the room's directory of meetings and contacts.
 * Each public operation gets a connection from the provider, opens it against the endpoint and
 * closes it through try-with-resources. Commands go through the shared sendCommands overloads,
 * which refuse an unconnected session and return one raw response per command, in command order.
 * pushMeetings runs entirely on one connection: it reads the locale, lists and deletes the current
 * directory entries, pushes newly built entries, then enables directory access.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize.room_express;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemResponseException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.DirectoryContact;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.DirectoryLocalContact;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.DirectoryMeeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.LifesizeRoomBookingOptions;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.LifesizeRoomBookings;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.LifesizeRoomBookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.LifesizeRoomLocalization;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.ExecSSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractDispatcher;

/**
 * Spring registers this bean only when the "default" profile is in effect.
 */
@Component
@Profile("default")
public class LifesizeRoomExpressSshDispatcher extends AbstractDispatcher {

	private static final Logger LOGGER = LoggerFactory.getLogger(LifesizeRoomExpressSshDispatcher.class);
	/**
	 * Marks where the first column of a directory listing ends; parseDirectoryNames takes the end
	 * of the first run of two or more spaces in the header as the name column width.
	 */
	private static final Pattern DIRECTORY_HEADER_SEPARATOR_PATTERN = Pattern.compile("\\s{2,}");
	private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\n");

	private static final String WAKEUP_COMMAND = "control wakeup";

	/**
	 * MessageFormat slots are {0} dial string, {1} signaling protocol and {2} bandwidth, so
	 * dial("123@host", "sip", "1024") yields "control call dial -p sip 123@host -b 1024".
	 */
	private static final String DIAL_COMMAND_PATTERN = "control call dial -p {1} {0} -b {2}";
	private static final String HANGUP_COMMAND = "control call hangup -a";
	private static final String STATUS_COMMAND = "status call active";
	private static final String GET_MUTE_COMMAND = "get audio mute";
	private static final String MUTE_COMMAND = "set audio mute on";
	private static final String UNMUTE_COMMAND = "set audio mute off";
	private static final String GET_TIME_ZONE_COMMAND = "get locale timezone";
	private static final String GET_LANGUAGE_COMMAND = "get locale language";
	/**
	 * {0} receives the header filter value supplied by fetchBookingsToDelete; the listing this
	 * returns is parsed by parseDirectoryNames.
	 */
	private static final String LIST_MEETINGS_COMMAND = "get directory meeting -H \"{0}\" -V \"\"";
	private static final String LIST_CONTACTS_COMMAND = "get directory local -H \"{0}\" -V";
	private static final String DELETE_MEETING_COMMAND_PATTERN = "set directory meeting -d -m {0}";
	private static final String DELETE_CONTACT_COMMAND_PATTERN = "set directory contact -d {0}";
	private static final String PUSH_DIRECTORY_COMMAND_PATTERN = "set directory {0} {1}";
	private static final String ENABLE_DIRECTORY_MEETINGS_COMMAND = "set system meetings-dir-access enabled";

	/**
	 * Both response markers are matched with contains, not equality, so any response that includes
	 * the marker text counts.
	 */
	private static final String RESPONSE_CALLACTIVE = "Connected";
	private static final String RESPONSE_MIC_MUTED = "on";

	private static final String GET_MAX_SPEED_BANDWIDTH = "get call max-speed";

	/**
	 * Every operation calls get() and closes the connection it receives; a connection is never
	 * kept between operations.
	 */
	@Autowired
	private Provider<ExecSSHConnection> sshConnectionProvider;

	@Autowired
	private LifesizeRoomBookingsFactory bookingsFactory;

	@Override
	public void dial(Endpoint endpoint, String dialString) throws ExternalSystemException {
		// Set the signaling protocol correctly
		String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, "auto", "h323", "sip");

		// Generate dial command w/ bandwidth
		try (ExecSSHConnection connection = sshConnectionProvider.get()) {
			// Opening must come before sendCommands, which throws if the connection is not
			// connected.
			connection.open(endpoint);
			// Takes the first response, its first line (splitting on an optional CR before LF),
			// then the second comma-separated field, trimmed: "auto, 1024\r\nok" gives "1024". A
			// first line with no comma throws ArrayIndexOutOfBoundsException.
			String bandwidth = sendCommands(endpoint, connection, GET_MAX_SPEED_BANDWIDTH).get(0).split("\\r?\\n")[0].split(",")[1].trim();

			// We've extracted the bandwidth, now just form the dial command
			String dialCommand = MessageFormat.format(DIAL_COMMAND_PATTERN, dialString, signalingProtocol, bandwidth);

			// Sent in order on the same connection, so the wakeup is issued before the dial.
			sendCommands(endpoint, connection,
				WAKEUP_COMMAND,
				dialCommand
			);
		}
	}

	@Override
	public void hangUp(Endpoint endpoint) throws ExternalSystemException {
		// Uses the overload that opens and closes its own connection for this single command.
		sendCommands(endpoint, HANGUP_COMMAND);
	}

	@Override
	public CallState getCallState(Endpoint endpoint) throws ExternalSystemException {
		try (ExecSSHConnection connection = sshConnectionProvider.get()) {
			connection.open(endpoint);

			CallState callState = new CallState();
			// Both queries share one open connection and run in this order: call status first,
			// then mute state.
			callState.setCallActive(isCallActive(endpoint, connection));
			callState.setMicrophoneMuted(isMicrophoneMuted(endpoint, connection));

			return callState;
		}
	}

	public boolean isCallActive(Endpoint endpoint, ExecSSHConnection connection) throws ExternalSystemException {
		String rawCallActive = sendCommands(endpoint, connection, STATUS_COMMAND).get(0);
		return rawCallActive.contains(RESPONSE_CALLACTIVE);
	}

	public boolean isMicrophoneMuted(Endpoint endpoint, ExecSSHConnection connection) throws ExternalSystemException {
		String rawMicrophoneState = sendCommands(endpoint, connection, GET_MUTE_COMMAND).get(0);
		return rawMicrophoneState.contains(RESPONSE_MIC_MUTED);
	}

	@Override
	public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ExternalSystemException {
		sendCommands(endpoint, shouldMute ? MUTE_COMMAND : UNMUTE_COMMAND);
	}

	@Override
	public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ExternalSystemException {
		try (ExecSSHConnection connection = sshConnectionProvider.get()) {
			connection.open(endpoint);

			List<String> rawLocaleResponses = sendCommands(endpoint, connection,
				GET_TIME_ZONE_COMMAND,
				GET_LANGUAGE_COMMAND
			);

			// A limit of 2 keeps only the text before the first newline and leaves the rest of the
			// response unsplit.
			String rawTimeZone = NEWLINE_PATTERN.split(rawLocaleResponses.get(0), 2)[0];
			String rawLanguage = NEWLINE_PATTERN.split(rawLocaleResponses.get(1), 2)[0];

			LifesizeRoomBookingOptions options = new LifesizeRoomBookingOptions(
				LifesizeRoomLocalization.lifesizeTimeZoneToIANA(rawTimeZone),
				LifesizeRoomLocalization.languageToLocale(rawLanguage)
			);

			//Look up what the room already has and delete it explicitly
			LifesizeRoomBookings bookingsToDelete = fetchBookingsToDelete(endpoint, connection);
			// Deleting before creating matters because the delete commands use names from the
			// earlier listing; if the steps were reversed, new entries that reuse an old name
			// would be removed.
			deleteExistingBookings(endpoint, connection, bookingsToDelete);

			//now push the new contacts and meetings
			LifesizeRoomBookings newBookings = bookingsFactory.createBookings(endpoint, dialStyle, meetings, options);
			createMeetings(endpoint, connection, newBookings);

			//finally, enable the directory
			sendCommands(endpoint, connection, ENABLE_DIRECTORY_MEETINGS_COMMAND);

			// Returns true once every command has been sent. Any failure surfaces as an exception
			// instead of false.
			return true;
		}
	}

	private void createMeetings(Endpoint endpoint, ExecSSHConnection connection, LifesizeRoomBookings bookingsToAdd) throws ExternalSystemException {
		// The array holds one command per entry, with contacts first and then meetings. With no
		// entries it is empty, and sendCommands still checks the connection but sends nothing.
		String[] commands = new String[bookingsToAdd.getContacts().size() + bookingsToAdd.getMeetings().size()];
		int commandIndex = 0;

		for (DirectoryLocalContact directoryLocalContact : bookingsToAdd.getContacts()) {
			commands[commandIndex++] = MessageFormat.format(PUSH_DIRECTORY_COMMAND_PATTERN, "local", directoryLocalContact.toTerseMode());
		}

		for (DirectoryMeeting directoryMeeting : bookingsToAdd.getMeetings()) {
			commands[commandIndex++] = MessageFormat.format(PUSH_DIRECTORY_COMMAND_PATTERN, "meeting", directoryMeeting.toTerseMode());
		}

		sendCommands(endpoint, connection, commands);
	}

	private void deleteExistingBookings(Endpoint endpoint, ExecSSHConnection connection, LifesizeRoomBookings bookingsToDelete) throws ExternalSystemException {
		String[] commands = new String[bookingsToDelete.getContacts().size() + bookingsToDelete.getMeetings().size()];
		int commandIndex = 0;

		for (DirectoryLocalContact directoryLocalContact : bookingsToDelete.getContacts()) {
			// Names pass through DirectoryContact.quote before they are substituted into the
			// delete command.
			commands[commandIndex++] = MessageFormat.format(DELETE_CONTACT_COMMAND_PATTERN, DirectoryContact.quote(directoryLocalContact.getName()));
		}

		for (DirectoryMeeting directoryMeeting : bookingsToDelete.getMeetings()) {
			commands[commandIndex++] = MessageFormat.format(DELETE_MEETING_COMMAND_PATTERN, DirectoryContact.quote(directoryMeeting.getName()));
		}

		sendCommands(endpoint, connection, commands);
	}

	private LifesizeRoomBookings fetchBookingsToDelete(Endpoint endpoint, ExecSSHConnection connection) throws ExternalSystemException {
		LifesizeRoomBookings bookingsToDelete = new LifesizeRoomBookings();

		List<String> directoryResponses = sendCommands(endpoint, connection,
			MessageFormat.format(LIST_MEETINGS_COMMAND, "BlueJeans"),
			MessageFormat.format(LIST_CONTACTS_COMMAND, "BlueJeans")
		);

		for (String meetingName : parseDirectoryNames(directoryResponses.get(0))) {
			// Only the name is filled in, because deleteExistingBookings reads nothing but
			// getName().
			bookingsToDelete.getMeetings().add(new DirectoryMeeting(meetingName, null));
		}

		for (String contactName : parseDirectoryNames(directoryResponses.get(1))) {
			bookingsToDelete.getContacts().add(new DirectoryLocalContact(contactName, null));
		}

		return bookingsToDelete;
	}

	private static List<String> parseDirectoryNames(String directoryResponse) {
		// Trimming an empty response leaves the single line "", whose header has no separator, so
		// an empty list is returned.
		String[] lines = NEWLINE_PATTERN.split(directoryResponse.trim());

		// Ignore header on the first line, status on the last two
		List<String> directoryNames = new ArrayList<>(Math.max(lines.length - 1 - 2, 0));

		String header = lines[0];
		Matcher matcher = DIRECTORY_HEADER_SEPARATOR_PATTERN.matcher(header);
		if (!matcher.find()) {
			LOGGER.error("Could not find the width of the first column in {}", header);
			return directoryNames;
		}

		// end() points just past the spacing, so the width covers the padding. For the header
		// "Name    Number", the width is 8, and each entry line is cut to its first 8 characters
		// and trimmed.
		int nameColumnWidth = matcher.end();
		for (int line = 1; line < lines.length - 2; line++) {
			directoryNames.add(lines[line].substring(0, nameColumnWidth).trim());
		}

		return directoryNames;
	}

	private List<String> sendCommands(Endpoint endpoint, String... commands) throws ExternalSystemException {
		try (ExecSSHConnection connection = sshConnectionProvider.get()) {
			connection.open(endpoint);
			return sendCommands(endpoint, connection, commands);
		}
	}

	private List<String> sendCommands(Endpoint endpoint, ExecSSHConnection connection, String... commands) throws ExternalSystemException {
		// Checked before any command is sent. The exception carries an "ssh user@host:port" target
		// string built from the endpoint.
		if (!connection.isConnected()) {
			throw new ExternalSystemResponseException(
				"SSH failed to connect!",
				null,
				endpoint,
				"ssh " + endpoint.getUsername() + "@" + endpoint.getIpAddress().getHostAddress() + ":" + endpoint.getPort(),
				null
			);
		}

		// Results keep command order, which callers rely on when they read get(0) and get(1).
		List<String> results = new ArrayList<>(commands.length);
		for (String command : commands) {
			results.add(connection.call(command));
		}

		return results;
	}

	/**
	 * Reports the control protocol this dispatcher serves.
	 */
	@Override
	public ControlProtocol getControlProtocol() {
		return ControlProtocol.LIFESIZE_SSH;
	}
}
