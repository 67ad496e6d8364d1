#!/bin/sh
# Makes the placeholder art (src/main/res/drawable*, mipmap*), fonts (src/main/assets/Fonts/) and
# sounds (src/main/assets/Sound*/) that the Java code refers to. Each image is one plain shape, with
# a word on the ones used as buttons. Needs ImageMagick (apt-get install imagemagick) and the DejaVu
# fonts (fonts-dejavu-core).
# Re-run from anywhere: sh tools/make-placeholders.sh
set -eu
cd "$(dirname "$0")/.."
RES=src/main/res
DV=/usr/share/fonts/truetype/dejavu
FONT=$DV/DejaVuSans-Bold.ttf
convert -version 2>/dev/null | grep -q ImageMagick ||
  { echo "make-placeholders: needs ImageMagick's convert (apt-get install imagemagick)" >&2; exit 1; }

# name | WxH | shape | fill (#RRGGBB[AA]) | word colour ("cut" = cut out of the shape, for icons
# the code tints, so the word stays readable in any tint) | word ("-" = none)
# shapes: block (whole image), rsquare, circle, arrowL, arrowR, triR, triD, flag, folder
TABLE='
button_back_|96x96|arrowL|#455A64|white|Back
button_back_bs|96x96|arrowL|#212121|white|Back
button_back_ws|96x96|arrowL|#F5F5F5|black|Back
button_browse_|96x96|rsquare|#6D4C41|white|Browse
button_card_|96x96|rsquare|#5E35B1|white|Menu
button_cardlist_|96x96|rsquare|#3949AB|white|List
button_correct_|96x96|circle|#81C784|black|Correct
button_correct_g|96x96|circle|#1B5E20|white|Correct
button_exclude_off_|96x96|rsquare|#78909C|white|Exclude
button_flag_off_|96x96|flag|#9E9E9E|black|Flag
button_flag_on_|96x96|flag|#FB8C00|black|Flag
button_flip_|96x96|rsquare|#1E88E5|white|Flip
button_gear_|96x96|circle|#607D8B|white|Settings
button_info_off_|96x96|circle|#9E9E9E|black|Info
button_info_on_|96x96|circle|#00ACC1|white|Info
button_pause_|96x96|rsquare|#F4511E|white|Pause
button_play_|96x96|rsquare|#C0CA33|black|Play
button_plus|96x96|rsquare|#2E7D32|cut|+
button_postpone_|96x96|rsquare|#8E24AA|white|Postpone
button_record_close|96x96|circle|#BDBDBD|black|Close
button_record_play|96x96|circle|#43A047|white|Play
button_record_record|96x96|circle|#E53935|white|Rec
button_record_stop|96x96|rsquare|#B71C1C|white|Stop
button_refresh|96x96|rsquare|#1E88E5|cut|Refresh
button_remove_|96x96|rsquare|#424242|white|Remove
button_strong_|96x96|circle|#004D40|white|Strong
button_wrong_|96x96|circle|#E53935|white|Wrong
button_wrong_bs|96x96|circle|#212121|white|Close
button_wrong_ws|96x96|circle|#F5F5F5|black|Close
general_action|96x96|rsquare|#5E35B1|cut|Action
general_alarm_black|96x96|circle|#212121|white|Alarm
general_alarm_white|96x96|circle|#FFFFFF|black|Alarm
general_alpha_back|32x32|block|#00000080|-|-
general_arrow_left|96x96|arrowL|#37474F|cut|Back
general_arrow_red|64x64|arrowR|#D32F2F|-|-
general_arrow_right|64x64|triR|#757575|-|-
general_circles|96x96|circle|#546E7A|cut|Menu
general_clear|96x96|circle|#E0E0E0|black|Clear
general_down_arrow|64x64|triD|#455A64|-|-
general_dropbox|64x64|rsquare|#1A4FD6|-|-
general_fcd_library|64x64|rsquare|#6A1B9A|white|Lib
general_flag|96x96|flag|#FB8C00|black|Flag
general_folder_yellow|64x64|folder|#FDD835|-|-
general_gear_gray_40|96x96|circle|#9E9E9E|black|Auto
general_gear_new|96x96|circle|#607D8B|cut|Settings
general_google|64x64|rsquare|#34A853|-|-
general_help_gray|96x96|circle|#CFCFCF|black|Help
general_help_new|96x96|circle|#1976D2|cut|Help
general_modal_close|96x96|circle|#424242|cut|Close
general_more_info|96x96|circle|#00ACC1|white|Info
general_onedrive|64x64|rsquare|#29B6F6|-|-
general_play|96x96|rsquare|#66BB6A|black|Play
general_play_pressed|96x96|rsquare|#1B5E20|white|Play
general_search|96x96|circle|#5C6BC0|white|Search
general_sound|96x96|circle|#7CB342|black|Sound
general_sound_missing|96x96|circle|#8D6E63|white|No sound
general_stats_arrow|64x64|triR|#78909C|-|-
general_stats_arrow_down|64x64|triD|#78909C|-|-
general_stats_button|96x96|rsquare|#3949AB|cut|Stats
general_stop|96x96|rsquare|#EF5350|white|Stop
general_stop_pressed|96x96|rsquare|#7F0000|white|Stop
general_sync|96x96|circle|#00897B|cut|Sync
general_sync_done|96x96|circle|#AED581|cut|Synced
general_video_icon|96x96|rsquare|#8E24AA|white|Video
general_view_notes|96x96|rsquare|#FFF176|black|Notes
general_web_back|96x96|arrowL|#7E57C2|cut|Back
splash_bottom|320x80|block|#263238|-|-
splash_center|240x240|rsquare|#1565C0|white|Flashcards
splash_franklin_bg|90x160|block|#E3F2FD|-|-
splash_franklin_center|320x160|rsquare|#0D47A1|white|Flashcards
theme_card_mask|160x120|rsquare|#FFFFFF|-|-
theme_card_shadow|160x120|rsquare|#33333399|-|-
theme_fuzzy|64x64|block|#EFEBE0|-|-
theme_square_mask|64x64|block|#FFFFFF|-|-
theme_square_shadow|64x64|block|#33333399|-|-
ic_launcher|48x48|rsquare|#1565C0|white|Cards
'

mkdir -p "$RES/drawable" "$RES/mipmap-mdpi" src/main/assets/Fonts
echo "$TABLE" | while IFS='|' read -r name size shape fill ink word; do
  [ -n "$name" ] || continue
  w=${size%x*} h=${size#*x}
  case $name in ic_launcher) out=$RES/mipmap-mdpi/$name.png ;; *) out=$RES/drawable/$name.png ;; esac
  # Shape outline, the word's box (tw x th) and its x shift (dx), all from the size.
  eval "$(awk -v w="$w" -v h="$h" -v s="$shape" 'BEGIN {
    m = int((w < h ? w : h) * 0.06); r = int((w < h ? w : h) * 0.18); W = w - 1 - m; H = h - 1 - m
    cx = w / 2; cy = h / 2; tw = 0.80 * w; th = 0.36 * h; dx = 0
    if (s == "block")  d = ""
    if (s == "rsquare") d = sprintf("roundrectangle %d,%d %d,%d %d,%d", m, m, W, H, r, r)
    if (s == "circle") { d = sprintf("circle %d,%d %d,%d", cx, cy, cx, m); tw = 0.70 * w; th = 0.32 * h }
    if (s == "arrowL") { d = sprintf("polygon %d,%d %d,%d %d,%d %d,%d %d,%d %d,%d %d,%d", m, cy, 0.40*w, m, 0.40*w, 0.25*h, W, 0.25*h, W, 0.75*h, 0.40*w, 0.75*h, 0.40*w, H); tw = 0.60 * w; th = 0.30 * h; dx = 0.12 * w }
    if (s == "arrowR") d = sprintf("polygon %d,%d %d,%d %d,%d %d,%d %d,%d %d,%d %d,%d", W, cy, 0.60*w, m, 0.60*w, 0.25*h, m, 0.25*h, m, 0.75*h, 0.60*w, 0.75*h, 0.60*w, H)
    if (s == "triR")   d = sprintf("polygon %d,%d %d,%d %d,%d", m + 0.08*w, m, W, cy, m + 0.08*w, H)
    if (s == "triD")   d = sprintf("polygon %d,%d %d,%d %d,%d", m, m + 0.08*h, W, m + 0.08*h, cx, H)
    if (s == "flag")   { d = sprintf("polygon %d,%d %d,%d %d,%d %d,%d %d,%d", m, 0.18*h, W, 0.18*h, 0.76*w, cy, W, 0.82*h, m, 0.82*h); tw = 0.62 * w; th = 0.30 * h; dx = -0.09 * w }
    if (s == "folder") d = sprintf("polygon %d,%d %d,%d %d,%d %d,%d %d,%d %d,%d", m, 0.20*h, 0.42*w, 0.20*h, 0.50*w, 0.32*h, W, 0.32*h, W, 0.84*h, m, 0.84*h)
    printf "draw=\"%s\" tw=%d th=%d dx=%+d\n", d, tw, th, dx }')"
  if [ -z "$draw" ]; then set -- -size "$size" "xc:$fill"
  else set -- -size "$size" xc:none -fill "$fill" -draw "$draw"; fi
  if [ "$word" != - ]; then
    op=Over; [ "$ink" != cut ] || { op=DstOut; ink=black; }
    set -- "$@" \( -background none -fill "$ink" -font "$FONT" -size "${tw}x${th}" -gravity center "label:$word" \) \
      -gravity center -geometry "${dx}+0" -compose "$op" -composite
  fi
  convert "$@" -depth 8 -strip -define png:exclude-chunks=date,time "$out"
done

# Fonts opened from assets by Typeface.createFromAsset / copyAsset: stand-ins from DejaVu.
# (DejaVuSans has Arabic letters; none of these has Chinese ones.)
cp "$DV/DejaVuSans-Bold.ttf" src/main/assets/Fonts/Roboto-Medium.ttf
cp "$DV/DejaVuSans.ttf" src/main/assets/Fonts/NotoNaskhArabic-Regular.ttf
cp "$DV/DejaVuSerif.ttf" src/main/assets/Fonts/TaiwanKai.ttf
# The picture of the sample deck MultiDeckIOActivity puts on an empty drive: a plain JPEG.
mkdir -p src/main/assets/BundleMedia
convert -size 64x48 xc:'#1A237E' -fill '#FDD835' -draw 'circle 44,14 44,6' -quality 70 -strip "src/main/assets/BundleMedia/The Starry Night.jpg"
# The confirmation sounds StudyActivity.playSound opens from assets: a plucked note or two each
# (low for wrong, rising for right), made by sox and encoded by lame (apt-get install sox lame).
mkdir -p src/main/assets/Sounds src/main/assets/Sound
for sound in Sounds/guitar_wrong:A2:E2 Sounds/guitar_correct:E4 Sounds/guitar_strong:E4:B4 Sounds/guitar_done:C4:E4:G4 Sound/Unlock:G4:C5; do
  set --
  for note in $(echo "${sound#*:}" | tr : ' '); do
    sox -n -r 22050 -c 1 -b 16 "/tmp/$note.wav" synth 0.25 pluck "$note"
    set -- "$@" "/tmp/$note.wav"
  done
  sox "$@" /tmp/sound.wav
  lame --quiet -b 32 /tmp/sound.wav "src/main/assets/${sound%%:*}.mp3"
done
echo "make-placeholders: done"
