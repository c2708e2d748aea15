-- Configuration of Debian's prosody, the app's XMPP server; stubs/servers.sh copies it into
-- stubs/run/ with @RUN@ and @STUBS@ replaced by absolute paths.
run_as_root = true
daemonize = true
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/prosody-data"
certificates = "@RUN@/certs"
log = { info = "@RUN@/prosody.log"; error = "@RUN@/prosody.err" }
plugin_paths = { "@STUBS@/prosody" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "register"; "ping"; "private"; "vcard_legacy"; "version"; "time" }
modules_disabled = { "s2s" }
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

VirtualHost "localhost"

Component "conference.localhost" "muc"
	modules_enabled = { "muc_occupant_items" }
