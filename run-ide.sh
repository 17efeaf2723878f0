#!/bin/bash
# Start command: starts the Moodle VPL stand-in server (stubs/vpl-server) on 127.0.0.1, then an Eclipse IDE
# workbench made of the bundles collected in vpl.site/target/repository/plugins (the Dratevio plug-in and the
# OPL IDE stand-in included) on the current DISPLAY. Builds first when that folder is missing.
# Usage: ./run-ide.sh [workspace-dir] [extra eclipse args...]   (VPL_PORT sets the stand-in's port, 8765)
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
PLUGINS=$HERE/vpl.site/target/repository/plugins
[ -d "$PLUGINS" ] || (cd "$HERE" && mvn -B -q -DskipTests verify)
RUN=$HERE/target/ide; WS=${1:-$RUN/workspace}; shift || true
PORT=${VPL_PORT:-8765}
URL=http://127.0.0.1:$PORT/webservice/rest/server.php
case $(uname -m) in x86_64) ARCH=x86_64;; aarch64|arm64) ARCH=aarch64;; *) echo "unsupported arch"; exit 1;; esac
M2=${M2_REPO:-$HOME/.m2/repository}/org/eclipse/platform
# native fragments: plain OSGi jars from Maven Central, chosen per architecture
FRAGS="$M2/org.eclipse.swt.gtk.linux.$ARCH/3.127.0/org.eclipse.swt.gtk.linux.$ARCH-3.127.0.jar $M2/org.eclipse.core.filesystem.linux.$ARCH/1.2.400/org.eclipse.core.filesystem.linux.$ARCH-1.2.400.jar"
mkdir -p "$RUN/configuration"
FW=$(ls $PLUGINS/org.eclipse.osgi_*.jar); LAUNCHER=$(ls $PLUGINS/org.eclipse.equinox.launcher_*.jar)
BUNDLES=""
for j in $PLUGINS/*.jar $FRAGS; do
  b=$(basename "$j")
  case $b in org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue;; esac
  s=""
  case $b in org.apache.felix.scr_*) s="@1:start";; org.eclipse.equinox.common_*) s="@2:start";; org.eclipse.equinox.event_*) s="@2:start";; org.eclipse.core.runtime_*) s="@4:start";; esac
  BUNDLES="$BUNDLES${BUNDLES:+,}reference:file:$j$s"
done
cat > "$RUN/configuration/config.ini" <<INI
osgi.framework=file:$FW
osgi.bundles=$BUNDLES
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.instance.area.default=$WS
INI
# The preferences point the plug-in at the stand-in (URL choice Custom); no token is preset. The wizard's
# connectivity check goes through the stand-in, set as HTTP proxy (org.eclipse.core.net would otherwise reset it).
cat > "$RUN/plugin_customization.ini" <<INI
DratevioOPL_VPL/URLChoicePreference=CUSTOM
DratevioOPL_VPL/CustomURLPreference=$URL
DratevioOPL_VPL/URLPreference=$URL
org.eclipse.core.net/proxiesEnabled=true
org.eclipse.core.net/systemProxiesEnabled=false
org.eclipse.core.net/proxyData/HTTP/host=127.0.0.1
org.eclipse.core.net/proxyData/HTTP/port=$PORT
org.eclipse.core.net/proxyData/HTTP/hasAuth=false
INI
java -cp "$(ls $PLUGINS/vpl.server.standin_*.jar):$(ls $PLUGINS/*javax.json_*.jar)" vpl.standin.VplServer \
  "$PORT" "$HERE/stubs/vpl-server/data/labs.json" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dfile.encoding=UTF-8 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" ${VPL_JVM_ARGS:-} \
  -jar "$LAUNCHER" -configuration "$RUN/configuration" -data "$WS" -clean -consoleLog \
  -pluginCustomization "$RUN/plugin_customization.ini" "$@"
