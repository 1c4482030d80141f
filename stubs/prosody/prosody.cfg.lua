-- Stands in for: the vendor's XMPP service. Debian's prosody runs with this config for tests and
-- local runs (start.sh copies it into a temp folder, replacing @DIR@ with that folder).
-- Loopback only; c2s on 5222; external components (mail and the other stubs) on 5347;
-- PLAIN authentication without TLS, as the client offers no TLS.

pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { { levels = { min = "info" }, to = "file", filename = "@DIR@/prosody.log" } }
run_as_root = true

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
component_ports = { 5347 }
component_interfaces = { "127.0.0.1" }

modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "presence"; "message"; "iq"; "vcard_legacy"; "posix" }
modules_disabled = { "s2s"; "tls"; "http"; "bosh"; "websocket" }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false

-- The account domain Account.domain names.
VirtualHost "ya.ru"

-- The mail component (stubs of the later issues connect here with this secret).
Component "mail.ya.ru"
    component_secret = "stubsecret"

Component "lastmail.ya.ru"
    component_secret = "stubsecret"
