#!/usr/bin/env bash
# Makes the two sample issues that the stand-in server serves and the reader's tests open, in the
# on-disk layout that the reader (com.alrefen.imcreader) reads, plus a zip of each (the issue
# package that a download unpacks into the issue's folder). Needs Debian's ghostscript and
# poppler-utils. Every page is one colour with its name, so a test can tell pages apart.
#   sample-pdf/       issue.pdf (4 pages) and lowres/1.png..4.png (previews and thumbnails)
#   sample-manifest/  issue_manifest.json; a spread section of 4 one-page stacks (page 3's
#                     background is a PNG) and a single section of one scrolling 2-page stack;
#                     section*/ page backgrounds, lowres/ previews, thumbs/ thumbnails; assets/:
#                     each page's objects, the nested objects and the custom interface (JSON), the
#                     HTML page and widget (written by hand and kept), and the art and the sound
#                     made here (one solid colour each, a short beep)
set -euo pipefail
cd "$(dirname "$0")"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

# pdf OUT "r g b (Label)"... : one 420 x 595 pt page for each argument.
pdf() {
    local out=$1; shift
    {
        echo '%!PS'
        echo '<< /PageSize [420 595] >> setpagedevice'
        echo '/page { /label exch def setrgbcolor 0 0 420 595 rectfill'
        echo '  1 1 1 setrgbcolor 40 240 340 120 rectfill'
        echo '  0 0 0 setrgbcolor /Helvetica findfont 48 scalefont setfont 80 280 moveto label show showpage } def'
        for p in "$@"; do echo "$p page"; done
    } > "$tmp/in.ps"
    ps2pdf -dEmbedAllFonts=false "$tmp/in.ps" "$out"
}

# images PDF DIR SIZE-OPTION... : one PNG a page, DIR/1.png..N.png.
images() {
    local in=$1 dir=$2; shift 2
    mkdir -p "$dir"
    pdftoppm -png "$@" "$in" "$tmp/img"
    local n=1
    for f in $(ls "$tmp"/img-*.png | sort -V); do mv "$f" "$dir/$n.png"; n=$((n + 1)); done
}

# sample-manifest/issue_manifest.json is written by hand and kept.
rm -rf sample-pdf sample-manifest/{section1,section2,lowres,thumbs} sample-*.zip \
    sample-manifest/assets/{images,panorama,sounds} sample-manifest/assets/widget/*.png
mkdir -p sample-pdf sample-manifest/section1 sample-manifest/section2

pdf sample-pdf/issue.pdf "0.85 0.20 0.20 (Page 1)" "0.20 0.65 0.25 (Page 2)" \
    "0.20 0.35 0.85 (Page 3)" "0.95 0.60 0.10 (Page 4)"
images sample-pdf/issue.pdf sample-pdf/lowres -scale-to-x 280 -scale-to-y -1

pages=("0.85 0.20 0.20 (Cover)" "0.20 0.65 0.25 (Left 2)" "0.20 0.35 0.85 (Right 3)"
       "0.95 0.60 0.10 (Back 4)" "0.55 0.25 0.65 (Scroll 5a)" "0.10 0.60 0.60 (Scroll 5b)")
pdf "$tmp/all.pdf" "${pages[@]}"
for i in 1 2 4; do pdf "sample-manifest/section1/page$i.pdf" "${pages[$((i - 1))]}"; done
pdf "$tmp/page3.pdf" "${pages[2]}"
pdftoppm -png -r 72 -singlefile "$tmp/page3.pdf" sample-manifest/section1/page3
pdf sample-manifest/section2/page5a.pdf "${pages[4]}"
pdf sample-manifest/section2/page5b.pdf "${pages[5]}"
images "$tmp/all.pdf" sample-manifest/lowres -scale-to-x 280 -scale-to-y -1
images "$tmp/all.pdf" sample-manifest/thumbs -scale-to-x -1 -scale-to-y 96

# art OUT DEVICE W H "r g b" : one solid colour, W x H pixels (device png16m or jpeg).
art() {
    printf '%%!PS\n<< /PageSize [%s %s] >> setpagedevice\n%s setrgbcolor 0 0 %s %s rectfill showpage\n' \
        "$3" "$4" "$5" "$3" "$4" > "$tmp/art.ps"
    gs -q -dSAFER -dBATCH -dNOPAUSE -sDEVICE="$2" -r72 -sOutputFile="$1" "$tmp/art.ps"
}
o=sample-manifest/assets
mkdir -p $o/images $o/panorama $o/sounds
art $o/images/photo.png png16m 180 130 "0.10 0.53 0.90"
art $o/images/poster.png png16m 180 400 "0.90 0.22 0.21"
art $o/panorama/image_0.jpg jpeg 240 120 "0.55 0.76 0.29"
art $o/panorama/image_1.jpg jpeg 240 120 "0.00 0.59 0.53"
art $o/widget/shutter.png png16m 64 64 "0.78 0.16 0.16"
art $o/widget/switch.png png16m 64 64 "0.08 0.40 0.75"
python3 - "$o/sounds/beep.wav" <<'PY'
import math, sys, wave
with wave.open(sys.argv[1], "wb") as w:
    w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
    w.writeframes(bytes(int(128 + 100 * math.sin(2 * math.pi * 880 * i / 8000)) for i in range(2400)))
PY

for d in sample-pdf sample-manifest; do (cd "$d" && zip -q -r -X "../$d.zip" .); done
