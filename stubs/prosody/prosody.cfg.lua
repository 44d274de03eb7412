-- Prosody config for the app's XMPP server on this machine (a stand-in setup, see README).
-- Started by start.sh, which sets FOOCHAT_PROSODY_DIR (this folder) and FOOCHAT_PROSODY_DATA.
local data = ENV_FOOCHAT_PROSODY_DATA or "/tmp/foochat-prosody"

run_as_root = true
data_path = data
pidfile = data .. "/prosody.pid"
log = { info = data .. "/prosody.log" }
certificates = data
plugin_paths = { ENV_FOOCHAT_PROSODY_DIR }

modules_enabled = { "roster", "saslauth", "disco", "register", "privacy_lists", "ping", "foochat" }
-- no TLS offered (the app goes on without it only with -Dfoochat.xmpp.security=enabled, in surefire's argLine), no server-to-server
modules_disabled = { "tls", "s2s" }
c2s_ports = { 82 }
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"

-- mod_foochat asks the backend stand-in for an account's state (banned, unsubscribed, no-credit) at login
foochat_account_state_url = "http://localhost/control/state"

VirtualHost "chat.example"

-- the rooms the backend stand-in lists are created on the first join
Component "conference.chat.example" "muc"
	muc_room_locking = false
