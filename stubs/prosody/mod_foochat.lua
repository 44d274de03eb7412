-- The parts of the app's XMPP server that Prosody lacks (a stand-in module, see README):
-- 1. The server ack the client's send pipeline waits for: each one-to-one message with a body
--    that a local user sends is answered to the sender with
--    <message type="headline"><ack xmlns="serverack"><messageid>{stanza id}</messageid><to>{bare JID}</to></ack></message>
-- 2. Account states: a login with the right password to an account that the backend stand-in
--    marks banned, unsubscribed or no-credit gets <failure xmlns="urn:ietf:params:xml:ns:xmpp-sasl"><banned/></failure>
--    (or <unsubscribed/>, <no-credit/>). The state is asked over HTTP at auth time.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local urlencode = require "util.http".urlencode;
local socket = require "socket";

local state_url = module:get_option_string("foochat_account_state_url", "http://localhost/control/state");
local state_host, state_port, state_path = state_url:match("^http://([^/:]+):?(%d*)(/.*)$");

local function ack(event)
	local origin, stanza = event.origin, event.stanza;
	local kind = stanza.attr.type;
	if origin.type ~= "c2s" or kind == "groupchat" or kind == "error" or kind == "headline"
		or not stanza.attr.id or not stanza.attr.to or not stanza:get_child("body") then
		return;
	end
	origin.send(st.message({ type = "headline", from = module.host, to = origin.full_jid })
		:tag("ack", { xmlns = "serverack" })
		:text_tag("messageid", stanza.attr.id)
		:text_tag("to", jid_bare(stanza.attr.to)));
end
module:hook("pre-message/bare", ack);
module:hook("pre-message/full", ack);

local states = { banned = true, unsubscribed = true, ["no-credit"] = true };

-- A plain blocking HTTP GET: the answer is the state, or empty.
local function account_state(username)
	local conn = socket.tcp();
	conn:settimeout(3);
	if not conn:connect(state_host, tonumber(state_port) or 80) then conn:close(); return; end
	conn:send(("GET %s?user=%s HTTP/1.0\r\nHost: %s\r\n\r\n"):format(state_path, urlencode(username), state_host));
	local reply = conn:receive("*a");
	conn:close();
	local body = reply and reply:match("\r\n\r\n(.*)$");
	if body and states[body] then return body; end
end

-- Every SASL mechanism ends in the handler's process(); a success for this host is turned into
-- the account's failure condition, with no <text/> after it (the client reads the last child).
local method = getmetatable(require "util.sasl".new(module.host, {}));
local process = method.process;
function method:process(message)
	local status, ret, text = process(self, message);
	if status == "success" and self.realm == module.host and self.username then
		local state = account_state(self.username);
		if state then
			module:log("info", "Refusing login of %s: %s", self.username, state);
			return "failure", state;
		end
	end
	return status, ret, text;
end

function module.unload()
	method.process = process;
end
