-- Part of the XMPP server set-up of stubs/ (prosody is the real server).
-- Answers a disco#items query on a room with the room's occupants (XEP-0045, 6.5), which
-- prosody 0.12 leaves empty; the app names rooms and lists their members from that answer.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local mod_muc = module:depends("muc");

module:hook("iq-get/bare/http://jabber.org/protocol/disco#items:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local room = mod_muc.get_room_from_jid(jid_bare(stanza.attr.to));
	if not room then
		return;
	end
	local reply = st.reply(stanza):query("http://jabber.org/protocol/disco#items");
	for occupant_jid in room:each_occupant() do
		reply:tag("item", { jid = occupant_jid }):up();
	end
	origin.send(reply);
	return true;
end, 10);
