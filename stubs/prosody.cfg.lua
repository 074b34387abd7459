-- Stands in for the app's chat server: the config of Debian's prosody, serving public.chat.example on 127.0.0.1:5222.
-- A template: stubs/services.sh writes target/services/prosody.cfg.lua from it, with @DIR@ = target/services.
run_as_root = true                -- the services run as root here; without it mod_posix refuses and half-stops
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/prosody"       -- made fresh on every start
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "smacks"; "posix" }
modules_disabled = { "s2s" }
authentication = "internal_hashed"
c2s_require_encryption = true     -- the app connects with SecurityMode.required (STARTTLS)
log = { info = "@DIR@/prosody.log" }

VirtualHost "public.chat.example"
  ssl = { certificate = "@DIR@/cert.pem"; key = "@DIR@/key.pem" }
