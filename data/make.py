#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources (the root of the MIDlet jar):
/db (tables.txt), /en (en.txt), /fnt (fonts.txt), /outfits and /images (images.txt),
/levels (levels.txt), /audio (audio.txt) and /splash.png.
To change the data, edit those text files and rerun:  python3 data/make.py
(standard library only; the output is the same on every run)."""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
BUFFER = 3859  # the code reads /db, /fnt, level chunks and PNG frames into one byte[3859]


def read(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return f.read().splitlines()


def clean(name):
    """Lines without '#' comments and blank lines."""
    return [l.split('#', 1)[0].strip() for l in read(name) if l.split('#', 1)[0].strip()]


def nums(words):
    return [int(w, 0) for w in words]


def u16(v):
    return struct.pack('>H', v)


def le32(v):
    return struct.pack('<i', v)


# ---- /db: 3 header bytes, table count, then per table: field count, field widths, u16 rows, values
def make_db():
    tables = {}
    for line in clean('tables.txt'):
        w = line.split()
        if w[0] == 'table':
            widths = nums(w[w.index('widths') + 1:w.index('rows') if 'rows' in w else None])
            rows = []
            if 'rows' in w:
                r = w.index('rows')
                default = nums(w[r + 3:]) or [0] * len(widths)
                rows = [default] * int(w[r + 1])
            tables[int(w[1])] = (widths, rows)
            cursor = 0
            continue
        widths, rows = tables[max(tables)]
        first = last = cursor
        if ':' in line:
            key, line = line.split(':', 1)
            first, _, end = key.partition('-')
            first = int(first)
            last = int(end) if end else first
        values = nums(line.split())
        assert len(values) == len(widths), line
        for r in range(first, last + 1):
            while len(rows) <= r:
                rows.append([0] * len(widths))
            rows[r] = values
        cursor = last + 1
    assert sorted(tables) == list(range(len(tables)))
    out = bytearray(3) + bytes([len(tables)])
    for t in range(len(tables)):
        widths, rows = tables[t]
        out += bytes([len(widths)] + widths) + u16(len(rows))
        for row in rows:
            for value, width in zip(row, widths):
                out += value.to_bytes(width, 'big', signed=True)
    assert len(out) <= BUFFER, len(out)
    return out


# ---- /en: 3 header bytes, u16 count, then sorted entries: u16 id, u16 2+n, writeUTF (u16 n, n bytes)
def make_en():
    strings = {}
    for line in read('en.txt'):
        if line.strip() and not line.startswith('#'):
            key, text = line.split(':', 1)
            assert int(key) not in strings and int(key) < 293, key
            strings[int(key)] = text.strip()
    out = bytearray(3) + u16(len(strings))
    for key in sorted(strings):
        data = strings[key].encode('utf-8')  # equals modified UTF-8 here: no NUL, no characters past U+FFFF
        assert b'\0' not in data
        out += u16(key) + u16(2 + len(data)) + u16(len(data)) + data
    return out


# ---- /fnt: 3 header bytes, font count, then per font u16 7 + kind 0, attributes, R, G, B, spacing, y offset
def make_fnt():
    fonts = [line.split() for line in clean('fonts.txt')]
    out = bytearray(3) + bytes([len(fonts)])
    for attrs, rgb, spacing, offset in fonts:
        out += u16(7) + bytes([0, int(attrs, 16)]) + bytes.fromhex(rgb) + bytes([int(spacing) & 255, int(offset) & 255])
    assert len(fonts) == 6 and len(out) <= BUFFER
    return out


# ---- PNG (colour type 2, 8 bit) made of flat frames side by side
def png(width, height, colours, frame_width):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + b''.join(bytes(colours[x // frame_width]) for x in range(width))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height, 9)) + chunk(b'IEND', b''))


# ---- /outfits: 3 header bytes, u16 count, per image id: u16 id, u16 7, region (anchor, interval,
#      dx, dy, frame w, frame h, frames), u16 1, u16 PNG index; u16 0 palettes; u16 PNG count,
#      5-byte header per PNG (bytes 3..4 = its own group). /images: 5 header bytes, per PNG: type 0, u16 length, PNG.
def make_images():
    outfits, images, count = bytearray(), bytearray(5), 0
    lines = clean('images.txt')
    for index, line in enumerate(lines):
        ident, w, h, frames, anchor, dx, dy = nums(line.split()[:7])
        rgb = bytes.fromhex(line.split()[7])
        shades = [bytes(c * (100 - 40 * f // max(frames - 1, 1)) // 100 for c in rgb) for f in range(frames)]
        picture = png(w * frames, h, shades, w)
        assert len(picture) <= BUFFER, ident
        outfits += u16(ident) + u16(7) + bytes([anchor, 1, dx & 255, dy & 255, w, h, frames]) + u16(1) + u16(index)
        images += bytes([0]) + u16(len(picture)) + picture
        count += 1
    outfits = bytearray(3) + u16(count) + outfits + u16(0) + u16(count)
    for index in range(count):
        outfits += bytes(3) + u16(index)
    return outfits, images


# ---- /levels: per level u16 length + chunk; u16 0 ends the file. Chunk: width, height,
#      section A (4 bytes, cells), section B (4 bytes, tiles), section C (s32 LE recorded count,
#      commands), section D (path count, per path: id, s32 LE length, direction codes)
DIRS = {'U': 1, 'R': 2, 'D': 4, 'L': 8, 'W': 99}


def recorded(command):
    return command != 0 and command != 19 and not 22 <= command <= 25 and command < 26


def make_levels():
    legend, levels = {}, []
    for line in read('levels.txt'):
        w = line.split()
        if w and w[0] == 'legend':
            legend[w[1]] = nums(w[2:5])
        elif w and w[0] == 'level':
            levels.append(([], []))
        elif w and w[0] == 'path':
            levels[-1][1].append((int(w[1]), bytes(DIRS[d] for d in w[2]) + bytes([99])))
        elif levels and w and all(c in legend for c in line.strip()):
            levels[-1][0].append(line.strip())
    out = bytearray()
    for rows, paths in levels:
        width, height = len(rows[0]), len(rows)
        assert width * height <= 884 and all(len(r) == width for r in rows)
        cells = [legend[c] for r in rows for c in r]
        commands = bytes(c[2] for c in cells)
        chunk = (bytes([width, height]) + le32(width * height) + bytes(c[0] for c in cells)
                 + le32(width * height) + bytes(c[1] for c in cells)
                 + le32(sum(map(recorded, commands))) + commands + bytes([len(paths)]))
        for ident, codes in paths:
            chunk += bytes([ident]) + le32(len(codes)) + codes
        assert len(chunk) <= BUFFER
        out += u16(len(chunk)) + chunk
    return out + u16(0)


# ---- /audio: 3 header bytes, track count, per track: 0 (absent) or 1, persistent, flags, -1, u16 length, MIDI
def midi(notes):
    events = b'\x00\xc0\x00'  # program 0
    for note in notes:
        events += bytes([0, 0x90, note, 100, 0x60, 0x80, note, 64])  # a quarter note at 96 ticks
    events += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events


def make_audio():
    tracks = {}
    for line in clean('audio.txt'):
        values = nums(line.split())
        tracks[values[0]] = values[1:]
    out = bytearray(3) + bytes([max(tracks) + 1])
    for ident in range(max(tracks) + 1):
        if ident not in tracks:
            out += b'\0'
            continue
        persistent, looping, notes = tracks[ident][0], tracks[ident][1], tracks[ident][2:]
        data = midi(notes)
        out += bytes([1, persistent, looping, 0xFF]) + u16(len(data)) + data
    return out


def main():
    outfits, images = make_images()
    files = {'db': make_db(), 'en': make_en(), 'fnt': make_fnt(), 'outfits': outfits, 'images': images,
             'levels': make_levels(), 'audio': make_audio(), 'splash.png': png(96, 48, [(192, 192, 192)], 96)}
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-10s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
