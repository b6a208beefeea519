#!/usr/bin/env python3
"""Writes the data files the program reads into src/main/resources:
list.res, the text file that list.res entry 57 names, res.dat (images 0-56)
and the three PNGs of the "more games" screen. Run from anywhere:
    python3 data/make_data.py
All art is a blank placeholder of the size the drawing code needs."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
TEXT_FILE = 'eng.txt'   # list.res entry 57 (ConfigStore.loadTexts)

# ---------------------------------------------------------------- texts
# Screen facts used below: play area 176 x 180 (208 less the 28 px soft-key bar),
# line height 15 (ConstantTables.glyphWidths[1]).
T = {}
# 0-7: stage name scrolled in the header of the stage info screen (state 43,
# paintStageInfo: helpTextIds[kind][param]).
T[0] = 'Stage: Target practice'        # kind 1 (target game), params 0-2
T[1] = 'Stage: Boss battle'            # kind 3 (lane battle), param 0
T[2] = 'Stage: Number code 1'          # kind 2 (number sequence), param 0
T[3] = 'Stage: Jump attack'            # kind 0 (charge and jump), params 0-1
T[4] = 'Stage: Number code 2'          # kind 2, param 1
T[5] = 'Stage: Final challenge'        # kind 1 param 3 and kind 3 param 1
T[6] = 'Stage: Number code 3'          # kind 2, param 2
T[7] = 'Stage: Number code 4'          # kind 2, param 3
# 8-12: how-to-play box of the stage info screen (8 + descTextIds[kind][param]).
T[8] = 'Hold 8 to charge the jump. Let go when the gauge is nearly full, but before it is full.'
T[9] = 'Targets appear on the map. Press the key 1 to 9 that matches the spot to hit each one before it escapes.'
T[10] = 'Numbers appear at the top. Key them in, in order, before the time runs out.'
T[11] = 'Press 2 or 8 to change lane and 5 to fire. Hit the enemy before your energy runs out.'
T[12] = 'Key in the numbers in order before the time runs out to fire the attack.'
# 13-14: start points of chapter 1 / 2, one line each, split on '\n'
# (paintStartPoints picks line menuCount; levelSlots {0,2,5,8} and {0,3,7}).
T[13] = 'From the start\nFrom stage 3\nFrom stage 6\nFrom stage 9'
T[14] = 'From the start\nFrom stage 4\nFrom stage 8'
# 15-18 / 19-21: description box under those lines, one per start point.
T[15] = 'Play chapter 1 from its first stage.'
T[16] = 'Play chapter 1 from stage 3.'
T[17] = 'Play chapter 1 from stage 6.'
T[18] = 'Play chapter 1 from stage 9.'
T[19] = 'Play chapter 2 from its first stage.'
T[20] = 'Play chapter 2 from stage 4.'
T[21] = 'Play chapter 2 from stage 8.'
# 22-31: speaker names under portraits 5-14 in story scenes; a '#' after the
# first character splits the name over two lines (paintStoryScene).
for i in range(10):
    T[22 + i] = 'Speaker#%d' % (i + 1)
# 32-168: story scene lines, levelSpec ranges 32+25, 57+23, 80+24, 104+6,
# 110+15, 125+11, 136+9, 145+11, 156+13; wrapped at 162 px, 2 rows a page.
for i in range(32, 169):
    T[i] = 'Scene line %d.' % i
# 169-172: text of the game-over screen (state 70, paintGameOver) by chapter/stage.
T[169] = 'The enemy was too strong this time. Try chapter 1 again!'
T[170] = 'So close! Try again from the menu.'
T[171] = 'Chapter 2 is not over yet. Try again!'
T[172] = 'Do not give up. Try again!'
# 173-181: ending captions (state 84, paintEnding, one per step 0-8).
T[173] = 'Congratulations!'
T[174] = 'You cleared both chapters.'
T[175] = 'Staff'
T[176] = 'Game design'
T[177] = 'Programming'
T[178] = 'Graphics'
T[179] = 'Sound'
T[180] = 'Produced by the team'
T[181] = 'Thank you for playing!'
# 184-188: ticker set when a stage starts (startScroll).
T[184] = 'Hold 8 to charge, then let go!'        # kind 0
T[185] = 'Press 1 to 9 to hit the targets!'      # kind 1
T[186] = 'Key in the numbers in order!'          # kind 2, types 0 and 2
T[187] = 'Key in the numbers, be quick!'         # kind 2, types 1 and 3
T[188] = 'Use 2 and 8 to move, 5 to fire!'       # kind 3
# 190-193: loading panel and right soft-key labels.
T[190] = 'Loading...'
T[191] = 'Back'       # sub-screens and pause
T[192] = 'Exit'       # title/menus: opens the quit dialog (211)
T[193] = 'Menu'       # in a stage: opens the leave-stage dialog (214)
# 194-198: main menu (third entry comes from PromoBanner) and chapter menu.
T[194] = 'Start'
T[195] = 'Options'
T[196] = 'Chapter 1'
T[197] = 'Chapter 2'
T[198] = 'Back'
T[199] = 'Press any key'      # blinking prompt
T[200] = '(c) the copyright holders'   # title screen, bottom line
T[201] = 'Phone game'                  # title screen, line above it
# 202-205: measured in paintLanguageMenu (language screen) but never drawn.
for i in range(202, 206):
    T[i] = 'Option %d' % (i - 201)
T[209] = 'Key in the numbers!'          # caption, number game types 0-2
T[210] = 'Key in the numbers to fire!'  # caption, number game type 3
T[211] = 'Quit the game?'               # dialog; option 0 quits
T[212] = 'Yes'
T[213] = 'No'
T[214] = 'Leave this stage?'            # dialog; option 1 leaves
T[215] = 'No'
T[216] = 'Yes'
T[217] = 'Well done!'                   # ticker after success
T[218] = 'Try again!'                   # ticker after failure
T[219] = 'GAME OVER'                    # game-over screen title
T[220] = 'PAUSED'                       # pause band (also AdScreen)
# 221-224: options menu (221-224 with several languages, 222-224 with one);
# 221 is also the language screen title.
T[221] = 'Language'
T[222] = 'Help'
T[223] = 'About'
T[224] = 'Quit'
# 225-228, 231: help sections (buildPages); the first row of each section is
# repeated at the top of its later pages; 228 is the heading put before 231.
T[225] = 'How to play\nWatch the story scenes and clear the action stages between them. Press 5 to go on in a scene.'
T[226] = 'Controls\nUse 2 and 8 to choose and 5 to confirm. The right soft key opens the menu.'
T[227] = 'Stages\nEach stage shows its instructions before it starts. You have a few tries for each stage.'
T[228] = 'Chapters'
T[231] = 'Clear chapter 1 to open chapter 2. Later start points open as you play.'
# 232-234: about page: 232 gives two rows, then "234 MIDlet-Version", then 233.
T[232] = 'A phone game\nfor Java ME'
T[233] = 'For MIDP 2.0 phones.\nThanks for playing!'
T[234] = 'Version'
# 235-239: language names (only "eng" is in ConstantTables.languages);
# spellings are the ones PromoBanner.toLanguageCode knows.
T[235] = 'English'
T[236] = 'Italiano'
T[237] = 'Espanol'
T[238] = 'Deutsch'
T[239] = 'Francais'
T[241] = 'SUCCESS!'       # result banner, effectKind 1
T[244] = 'FAILED!'        # result banner, effectKind 2
T[247] = 'Chapter'        # header "Chapter n"
T[248] = 'More games'     # short third main-menu label (German layout)
# Ids no code reads: a neutral line with the id.
for i in range(249):
    T.setdefault(i, 'Spare text %d.' % i)
TEXT_COUNT = 249

# ---------------------------------------------------------------- images
# id -> (w, h); records of res.dat, ids as in the sprite/block tables
# (0x1nn category 1, 0x2nn category 2).
IMG = {
    0: (32, 12),    # label drawn after the score digits, bottom = digit bottom (paintBossGame)
    1: (160, 56),   # title logo at y 8, above the menu (under ~70)
    2: (120, 80),   # jump stage: object drawn bottom-left at posY[1] + 209
    3: (176, 120),  # number game type 1 scene, bottom-centred
    4: (176, 120),  # number game types 2/3 scene, bottom-centred
    # 5-14 portraits: two square frames side by side, frame in the 47 px box
    15: (120, 96),  # symbols: 5 cells across (w/5), upper half shown, lower half entered: 4 rows
    16: (120, 12),  # 10 square digit cells (frame = height)
    17: (176, 96),  # target map, scaled from 224x122, at most 176 wide
    18: (16, 12),   # speech tail, left speaker (below the text box)
    19: (16, 12),   # speech tail, right speaker
    20: (24, 24), 21: (24, 24), 22: (24, 24),  # target marker states (param 3)
    23: (24, 24), 24: (24, 24), 25: (24, 24),  # target marker states
    26: (40, 32),   # enemy (lane battle 0 / number game 0)
    27: (40, 32),   # enemy (lane battle 1)
    28: (80, 16),   # trail: 5 square frames
    29: (96, 24),   # burst: 4 square frames
    30: (48, 24),   # hit marker: 2 frames, split in half across
    31: (16, 32),   # exhaust: 2 square frames stacked (w x w)
    32: (24, 32),   # shot glow: 2 frames stacked (h/2 each)
    33: (22, 11),   # life icon: 2 square frames, at most 11 high
    34: (22, 11),   # life icon, number game type 3
    35: (48, 64), 36: (48, 64), 37: (48, 64), 38: (48, 64),
    39: (48, 64), 40: (48, 64), 41: (48, 64),  # player poses 35 + playerPose
    42: (64, 80), 43: (64, 80),  # number game type 3 opponent poses
    44: (16, 8),    # shot (anchor bottom-right)
    45: (96, 112),  # number game opponent at the bottom (character 147)
    46: (32, 16),   # wall tile, repeated across (width must be > 0)
    47: (80, 24),   # effect next to 45
    48: (24, 16),   # rocket (number game type 2)
    49: (8, 8),     # blinking "more" cursor at the text box's right edge
    50: (176, 28),  # soft-key bar, opaque: play height 208 - 28 = 180
    51: (16, 16),   # only its height is read
    52: (16, 16),   # loaded for number game type 3, not drawn
    53: (96, 32),   # 3 frames side by side
    54: (72, 24),   # 3 frames side by side
    55: (32, 64),   # 2 frames stacked
    56: (64, 32),   # 2 frames side by side
}
for i in range(5, 15):
    IMG[i] = (94, 47)
OPAQUE = {50: (0xd0, 0xd0, 0xd0)}   # flat light grey under the black soft-key labels
IMG_COUNT = 57

# The "more games" screen (AdScreen).
AD = {
    'ad_icons.png': (80, 16),     # 5 square frames: 0-1 left arrow, 2-3 right arrow, 4 marker
    'ad_sk_back.png': (40, 16),   # bottom-left soft key
    'ad_sk_get.png': (40, 16),    # bottom-right soft key
}


def png(w, h, rgb=None):
    """8-bit palette PNG of one colour; transparent unless rgb is given."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', bytes(rgb or (0, 0, 0)))
    if rgb is None:
        out += chunk(b'tRNS', b'\x00')
    out += chunk(b'IDAT', zlib.compress(b'\x00' * ((w + 1) * h), 9))
    return out + chunk(b'IEND', b'')


def utf(s):
    """DataOutputStream.writeUTF: 2-byte length, modified UTF-8."""
    b = bytearray()
    u16 = s.encode('utf-16-be')
    for u in struct.unpack('>%dH' % (len(u16) // 2), u16):
        if 0 < u < 0x80:
            b.append(u)
        elif u < 0x800:
            b += bytes((0xc0 | u >> 6, 0x80 | u & 0x3f))
        else:
            b += bytes((0xe0 | u >> 12, 0x80 | u >> 6 & 0x3f, 0x80 | u & 0x3f))
    return struct.pack('>H', len(b)) + bytes(b)


def main():
    os.makedirs(OUT, exist_ok=True)

    def write(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

    # list.res: count, offsets, then one writeUTF name per entry.
    names = ['img%02d.png' % i for i in range(IMG_COUNT)] + [TEXT_FILE]
    head = 4 + 4 * len(names)
    body, offs = b'', []
    for n in names:
        offs.append(head + len(body))
        body += utf(n)
    write('list.res', struct.pack('>I', len(names)) + b''.join(struct.pack('>I', o) for o in offs) + body)

    write(TEXT_FILE, b''.join(utf(T[i]) for i in range(TEXT_COUNT)))

    # res.dat: count, count x {id, offset, size}, records back to back in id order.
    recs = [png(*IMG[i], rgb=OPAQUE.get(i)) for i in range(IMG_COUNT)]
    pos, dir_ = 4 + 12 * IMG_COUNT, b''
    for i, r in enumerate(recs):
        dir_ += struct.pack('>III', i, pos, len(r))
        pos += len(r)
    write('res.dat', struct.pack('>I', IMG_COUNT) + dir_ + b''.join(recs))

    for name, (w, h) in AD.items():
        write(name, png(w, h))


if __name__ == '__main__':
    main()
