#!/usr/bin/env bash
# Android steps that Maven has no plugin for, run at generate-sources:
# unpacks each AAR's classes onto Maven's class paths and packages the app's resources with the
# AARs' by Debian's aapt, which also writes the libraries' R classes. The app's own R.java is
# hand-written: the ids that aapt gives (pinned by res/values/public.xml) must equal it.
set -euo pipefail
framework_res=$1
target=target
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$gen"

res_dirs=()
packages=()
while read -r line; do
  [[ $line =~ :(compile|runtime|provided|test):(/[^ ]+\.aar) ]] || continue
  scope=${BASH_REMATCH[1]} aar=${BASH_REMATCH[2]}
  dir=$target/aar/$(basename "$aar" .aar)
  if [[ ! -d $dir ]]; then
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} + 2>/dev/null || true
  fi
  out=$target/classes
  [[ $scope == test ]] && out=$target/test-classes
  [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$out"
  for jar in "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -q -o "$jar" -d "$out"; done
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [[ -d $dir/res ]] && res_dirs+=(-S "$dir/res")
  fi
done < "$target/aars.txt"

aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$framework_res" -S src/main/res "${res_dirs[@]}" -m -J "$gen" \
  --custom-package com.example.superchat --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar: the index of its own lStar stands in.
core_r=$gen/androidx/core/R.java
lstar=$(sed -n -E 's/.*int ColorStateListItem_lStar\s*=\s*([0-9]+);.*/\1/p' "$core_r")
sed -i -E "s/(public static final int ColorStateListItem_lStar\s*=)/public static final int ColorStateListItem_android_lStar = $lstar;\n        \1/" "$core_r"

# Every id of the hand-written R that aapt also made must be the same; then aapt's copy goes.
app_r=$gen/com/example/superchat/R.java
python3 - "$app_r" src/main/java/com/example/superchat/R.java <<'EOF'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m: out[cls + '.' + m.group(1)] = int(m.group(2), 16)
    return out
made, written = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f'{k}: R.java {written[k]:#x}, aapt {made[k]:#x}' for k in written if k in made and made[k] != written[k]]
if bad: sys.exit('resource ids differ from R.java:\n' + '\n'.join(bad))
EOF
rm "$app_r"
