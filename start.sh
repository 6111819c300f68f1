#!/bin/sh
# Builds and starts an Eclipse IDE with both plug-ins and the bundles in BUNDLES; "-disassembly FILE"
# adds the example.
set -e
H=$(cd "$(dirname "$0")" && pwd)
T=$H/target
mvn -B -q -f "$H" package
[ -f "$T/biz.aQute.bnd.jar" ] || mvn -B -q -N -f "$H" dependency:copy -Dmdep.stripVersion=true \
	-Dartifact=biz.aQute.bnd:biz.aQute.bnd:7.1.0 -DoutputDirectory="$T"
printf 'Import-Package: *;resolution:=optional\nExport-Package: *;version=${Bundle-Version}\n' > "$T/wrap.bnd"
mkdir -p "$T/wrapped"
case " $* " in *" -disassembly "*) BUNDLES="$BUNDLES $H/example/target/ru.brineza.debug.example.jar" ;; esac
B=
for j in "$T"/eclipse/*.jar $BUNDLES; do
	j=$(realpath "$j")
	n=$(basename "$j" .jar)
	# a jar that is no bundle is wrapped as one, batik's under the names Eclipse requires
	if ! unzip -p "$j" META-INF/MANIFEST.MF | grep -q Bundle-SymbolicName; then
		[ -f "$T/wrapped/$n.jar" ] || java -jar "$T/biz.aQute.bnd.jar" wrap -p "$T/wrap.bnd" -v "${n##*-}" \
			-b "$(echo "${n%-*}" | sed 's/^batik-/org.apache.batik./')" -o "$T/wrapped/$n.jar" "$j"
		j=$T/wrapped/$n.jar
	fi
	case $n in
	org.eclipse.osgi-[0-9]*) continue ;;
	org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) j=$j@2:start ;;
	org.eclipse.core.runtime-*) j=$j@start ;;
	esac
	B=$B${B:+,}reference:file:$j
done
rm -rf "$T/workspace" "$T/configuration"
mkdir "$T/configuration"
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n' "$B" \
	> "$T/configuration/config.ini"
exec java -jar "$T"/eclipse/org.eclipse.osgi-3.*.jar -configuration "$T/configuration" -data "$T/workspace" \
	-consoleLog -perspective org.eclipse.debug.ui.DebugPerspective "$@"
