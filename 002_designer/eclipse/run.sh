#!/bin/sh
# Starts an Eclipse 4.26 workbench (Debian's bundles) with the designer plug-in installed, on a fresh
# workspace. Build first, from the repository's root: mvn install (-DbuildSuffix=-x: BUILD_SUFFIX=-x here).
#   002_designer/eclipse/run.sh [more Eclipse arguments, e.g. -console 5555]
# WORK=<dir> keeps workspace and configuration there (default: a new temporary folder).
# Without $DISPLAY it starts Xvfb; SCREENSHOT=<file.png> then saves the screen after SHOT_DELAY seconds.
set -e
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
T=target${BUILD_SUFFIX}
WORK=${WORK:-$(mktemp -d)}
P=/usr/lib/eclipse/plugins
J=/usr/share/java
mkdir -p "$WORK/configuration" "$WORK/workspace"

# Debian's bundles (less the framework, the launcher and org.eclipse.osgi.services, whose org.osgi.service.*
# bundles Debian lacks), the host bundles that Maven copied, the stand-in fragments and the plug-in
bundles=
for b in $(ls $P/*.jar | grep -v -e '/org.eclipse.osgi_' -e '/org.eclipse.osgi.services_' -e '/org.eclipse.equinox.launcher_') \
	$J/icu4j.jar $J/jna.jar $J/jna-platform.jar $J/atinject-jsr330-api.jar $J/servlet-api.jar $J/batik-css.jar \
	$J/batik-i18n.jar $J/batik-util.jar $J/batik-gui-util.jar $J/commons-jxpath.jar $J/org.apache.felix.scr.jar \
	$J/geronimo-annotation-1.3-spec.jar $J/xz.jar $J/sac.jar \
	"$ROOT"/002_designer/$T/host-bundles/*.jar "$ROOT"/stubs/$T/stubs-*-*.jar "$ROOT"/002_designer/$T/designer-*.jar; do
	[ -f "$b" ] || { echo "missing $b (build with mvn install first)" >&2; exit 1; }
	case $(basename "$b") in
	org.eclipse.equinox.common_*|org.apache.felix.scr.jar|org.eclipse.equinox.event_*) start=@2:start ;;
	org.eclipse.core.runtime_*|org.eclipse.equinox.console_*|org.apache.felix.gogo.runtime-*|org.apache.felix.gogo.command-*) start=@4:start ;;
	*) start= ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$b$start"
done
cat > "$WORK/configuration/config.ini" <<EOF
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.ignoreApp=false
osgi.noShutdown=false
EOF

if [ -z "$DISPLAY" ]; then
	rm -f "$WORK/display"
	Xvfb -displayfd 1 -screen 0 1280x900x24 > "$WORK/display" 2>/dev/null &
	xvfb=$!
	trap 'kill $xvfb' EXIT
	while [ ! -s "$WORK/display" ]; do sleep 0.2; done
	export DISPLAY=:$(cat "$WORK/display")
	if [ -n "$SCREENSHOT" ]; then
		(sleep "${SHOT_DELAY:-30}"; import -window root "$SCREENSHOT") &
	fi
fi
echo "workspace: $WORK/workspace, DISPLAY=$DISPLAY"
java -Xmx1g -Dosgi.install.area=file:$WORK/ -Dosgi.framework=file:$P/org.eclipse.osgi_3.18.200.jar \
	-jar $J/equinox-launcher.jar -configuration "$WORK/configuration" -data "$WORK/workspace" -consoleLog -nosplash "$@"
