#!/usr/bin/env python3
"""Stand-in deck data: remakes the two built-in decks' files.

Writes, from the tables below:
  stubs/decks/<fname>.zip      the download archive: img/NN.jpg, thumb/NN.jpg, img/bk.jpg, thumb/bk.jpg
  src/main/assets/decks.json   the deck list, with each archive's URL and MD5
  src/main/assets/<fname>/deck.xml, preview.jpg
  src/main/assets/default_bk.jpg, default_bk_thumb.jpg
Images are plain placeholders: one solid colour per suit and one simple shape per card.
Plain Python only (a small baseline JPEG writer is included). Output is the same on every run.

Serve the archives (the stand-in deck server; it sends Content-Length):
  python3 -m http.server --bind 127.0.0.1 8765 --directory stubs/decks
"""
import hashlib
import json
import math
import os
import struct
import zipfile
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.normpath(os.path.join(HERE, '..', '..'))
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
BASE_URL = 'http://127.0.0.1:8765/'
CARD_W, CARD_H = 48, 80
THUMB_W, THUMB_H = 24, 40

# ---------------------------------------------------------------- JPEG (baseline, 4:4:4)
ZZ = [0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6,
      7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31,
      39, 46, 53, 60, 61, 54, 47, 55, 62, 63]
QBASE = [16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55, 14, 13, 16, 24, 40, 57, 69, 56,
         14, 17, 22, 29, 51, 87, 80, 62, 18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
         49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99]
Q = QBASE  # quality 50
COS = [[(math.sqrt(0.125) if u == 0 else 0.5) * math.cos((2 * x + 1) * u * math.pi / 16) for x in range(8)]
       for u in range(8)]
# One DC and one AC table for all components: every symbol gets a code of one fixed length.
DC_SYMS = list(range(12))
AC_SYMS = [0x00, 0xF0] + [(r << 4) | s for r in range(16) for s in range(1, 11)]
DC_CODE = {s: (i, 4) for i, s in enumerate(DC_SYMS)}
AC_CODE = {s: (i, 8) for i, s in enumerate(AC_SYMS)}


class Bits:
    def __init__(self):
        self.out = bytearray()
        self.acc = 0
        self.n = 0

    def put(self, value, length):
        for i in range(length - 1, -1, -1):
            self.acc = (self.acc << 1) | ((value >> i) & 1)
            self.n += 1
            if self.n == 8:
                self.out.append(self.acc)
                if self.acc == 0xFF:
                    self.out.append(0)
                self.acc = 0
                self.n = 0

    def flush(self):
        while self.n:
            self.put(1, 1)


def fdct(block):
    tmp = [[sum(COS[u][x] * block[y * 8 + x] for x in range(8)) for u in range(8)] for y in range(8)]
    return [sum(COS[v][y] * tmp[y][u] for y in range(8)) for v in range(8) for u in range(8)]


def magnitude(v):
    size = abs(v).bit_length()
    return size, (v if v >= 0 else v + (1 << size) - 1)


def jpeg(w, h, pix):
    """pix(x, y) -> (r, g, b)."""
    planes = [[], [], []]
    for y in range(h):
        for x in range(w):
            r, g, b = pix(x, y)
            planes[0].append(0.299 * r + 0.587 * g + 0.114 * b - 128)
            planes[1].append(-0.168736 * r - 0.331264 * g + 0.5 * b)
            planes[2].append(0.5 * r - 0.418688 * g - 0.081312 * b)
    bits = Bits()
    prev = [0, 0, 0]
    for by in range(0, h, 8):
        for bx in range(0, w, 8):
            for c in range(3):
                block = [planes[c][min(by + j, h - 1) * w + min(bx + i, w - 1)] for j in range(8) for i in range(8)]
                coef = fdct(block)
                q = [int(round(coef[ZZ[k]] / Q[ZZ[k]])) for k in range(64)]
                size, val = magnitude(q[0] - prev[c])
                prev[c] = q[0]
                bits.put(*DC_CODE[size])
                bits.put(val, size)
                run = 0
                for k in range(1, 64):
                    if q[k] == 0:
                        run += 1
                        continue
                    while run > 15:
                        bits.put(*AC_CODE[0xF0])
                        run -= 16
                    size, val = magnitude(q[k])
                    bits.put(*AC_CODE[(run << 4) | size])
                    bits.put(val, size)
                    run = 0
                if run:
                    bits.put(*AC_CODE[0x00])
    bits.flush()

    def seg(marker, body):
        return struct.pack('>BBH', 0xFF, marker, len(body) + 2) + body

    def dht(cls, syms, length):
        counts = [0] * 16
        counts[length - 1] = len(syms)
        return bytes([cls]) + bytes(counts) + bytes(syms)

    out = b'\xff\xd8'
    out += seg(0xE0, b'JFIF\x00\x01\x01\x00\x00\x01\x00\x01\x00\x00')
    out += seg(0xDB, b'\x00' + bytes(Q[ZZ[k]] for k in range(64)))
    out += seg(0xC0, struct.pack('>BHHB', 8, h, w, 3) + b'\x01\x11\x00\x02\x11\x00\x03\x11\x00')
    out += seg(0xC4, dht(0x00, DC_SYMS, 4) + dht(0x10, AC_SYMS, 8))
    out += seg(0xDA, b'\x03\x01\x00\x02\x00\x03\x00\x00\x3f\x00')
    return out + bytes(bits.out) + b'\xff\xd9'


# ---------------------------------------------------------------- pictures
def inside(shape, fx, fy, cy, size):
    """fx, fy in 0..1 over the card; the shape is centred at (0.5, cy)."""
    dx, dy = fx - 0.5, (fy - cy) * 0.6
    if shape == 'bar':
        return abs(dx) < size * 0.25 and abs(dy) < size
    if shape == 'circle':
        return dx * dx + dy * dy < size * size
    if shape == 'diamond':
        return abs(dx) + abs(dy) < size
    if shape == 'square':
        return abs(dx) < size * 0.8 and abs(dy) < size * 0.8
    return dy > -size and abs(dx) < (dy + size) / 2  # triangle


def picture(w, h, bg, fg, shape, cy, size=0.22):
    def pix(x, y):
        return fg if inside(shape, (x + 0.5) / w, (y + 0.5) / h, cy, size) else bg
    return jpeg(w, h, pix)


# ---------------------------------------------------------------- card texts
RANKS = ['Ace', 'Two', 'Three', 'Four', 'Five', 'Six', 'Seven', 'Eight', 'Nine', 'Ten',
         'Page', 'Knight', 'Queen', 'King']
SUITS = [  # name, element, shape, meanings (upright | reversed) by rank
    ('Wands', 'fire', 'bar', [
        'inspiration, a new venture, a spark | delays, lack of motivation',
        'planning, looking ahead, decisions | fear of the unknown, poor planning',
        'expansion, foresight, progress | obstacles, delays, frustration',
        'celebration, harmony, homecoming | instability, lack of support',
        'competition, conflict, rivalry | avoiding conflict, tension released',
        'victory, recognition, success | fall from grace, self-doubt',
        'defence, perseverance, standing firm | giving up, feeling overwhelmed',
        'speed, movement, swift action | delays, slowing down',
        'resilience, persistence, a last stand | exhaustion, suspicion',
        'burden, responsibility, hard work | letting go of burdens, delegation',
        'enthusiasm, exploration, good news | lack of direction, setbacks',
        'energy, adventure, impulse | haste, scattered energy',
        'confidence, warmth, determination | jealousy, insecurity',
        'leadership, vision, boldness | impulsiveness, overbearing manner']),
    ('Cups', 'water', 'circle', [
        'new feelings, compassion, love | blocked feelings, emptiness',
        'partnership, attraction, unity | imbalance, a broken bond',
        'friendship, celebration, community | overindulgence, gossip',
        'apathy, contemplation, reevaluation | renewed interest, acceptance',
        'loss, grief, regret | acceptance, moving on',
        'nostalgia, memories, innocence | living in the past',
        'choices, illusion, wishful thinking | clarity, focus',
        'walking away, seeking deeper meaning | fear of change, aimlessness',
        'contentment, wishes fulfilled | smugness, dissatisfaction',
        'harmony, family, happiness | disconnection, a broken home',
        'creativity, intuition, a message of feeling | emotional immaturity',
        'romance, charm, following the heart | moodiness, unrealistic ideals',
        'compassion, calm, emotional security | insecurity, dependence',
        'emotional balance, diplomacy, generosity | manipulation, volatility']),
    ('Swords', 'air', 'diamond', [
        'clarity, breakthrough, truth | confusion, miscommunication',
        'stalemate, a difficult choice | indecision, too much information',
        'heartbreak, sorrow, grief | recovery, forgiveness',
        'rest, recovery, contemplation | restlessness, burnout',
        'conflict, defeat, winning at all costs | reconciliation, regret',
        'transition, moving on, calmer waters | unfinished business',
        'deception, strategy, stealth | confession, conscience',
        'restriction, feeling trapped | release, a new perspective',
        'anxiety, worry, sleepless nights | hope, reaching out',
        'a painful ending, rock bottom | recovery, regeneration',
        'curiosity, vigilance, new ideas | haste, careless words',
        'ambition, drive, quick thinking | recklessness, impatience',
        'independence, clear judgement, honesty | coldness, bitterness',
        'intellect, authority, truth | misuse of power, manipulation']),
    ('Pentacles', 'earth', 'square', [
        'opportunity, prosperity, a new venture | a lost chance, poor planning',
        'balance, adaptability, juggling priorities | overwhelm, disorder',
        'teamwork, skill, collaboration | lack of teamwork, mediocrity',
        'security, saving, control | greed, possessiveness',
        'hardship, loss, isolation | recovery, improvement',
        'generosity, charity, sharing | debt, one-sided giving',
        'patience, investment, a long view | impatience, poor returns',
        'diligence, craftsmanship, learning | perfectionism, lack of focus',
        'independence, comfort, self-sufficiency | overwork, setbacks',
        'wealth, legacy, family | financial loss, instability',
        'ambition, study, a new opportunity | procrastination, a missed chance',
        'routine, reliability, hard work | stagnation, boredom',
        'practicality, nurturing, comfort | work and home out of balance',
        'abundance, security, discipline | greed, stubbornness']),
]
TRUMPS = [
    ('The Fool', 'beginnings, spontaneity, a leap of faith | recklessness, hesitation'),
    ('The Magician', 'willpower, skill, making things happen | manipulation, untapped talent'),
    ('The High Priestess', 'intuition, inner knowledge, mystery | secrets, ignoring intuition'),
    ('The Empress', 'abundance, nurturing, fertility | dependence, creative block'),
    ('The Emperor', 'authority, structure, stability | rigidity, domination'),
    ('The Hierophant', 'tradition, teaching, belonging | rebellion, dogma'),
    ('The Lovers', 'love, harmony, choices | disharmony, misaligned values'),
    ('The Chariot', 'determination, control, victory | lack of direction, aggression'),
    ('Strength', 'courage, patience, compassion | self-doubt, weakness'),
    ('The Hermit', 'introspection, solitude, guidance | isolation, loneliness'),
    ('Wheel of Fortune', 'cycles, fate, a turning point | bad luck, resisting change'),
    ('Justice', 'fairness, truth, law | injustice, dishonesty'),
    ('The Hanged Man', 'surrender, a new perspective, a pause | stalling, indecision'),
    ('Death', 'endings, transformation, transition | stagnation, fear of endings'),
    ('Temperance', 'balance, moderation, patience | excess, haste'),
    ('The Devil', 'attachment, temptation, bondage | release, breaking free'),
    ('The Tower', 'sudden upheaval, revelation | averted disaster, fear of change'),
    ('The Star', 'hope, renewal, inspiration | despair, discouragement'),
    ('The Moon', 'illusion, fear, the unconscious | confusion lifting, released fear'),
    ('The Sun', 'joy, success, vitality | passing gloom, overconfidence'),
    ('Judgement', 'awakening, reckoning, renewal | self-doubt, ignoring the call'),
    ('The World', 'completion, fulfilment, wholeness | unfinished business, delays'),
]
SUIT_KEYWORDS = ['energy, creativity, will', 'feelings, relationships, intuition',
                 'thought, conflict, truth', 'work, money, the body', 'life lessons, the great themes']
QUESTIONS = ['What do you want to set in motion?', 'What does your heart say?',
             'What needs to be said clearly?', 'What can you build step by step?',
             'What is this stage of life teaching you?']


def cards():
    """(suit index, rank in suit, name, upright, reversed, shape) in deck order."""
    result = []
    for s, (suit, _, shape, texts) in enumerate(SUITS):
        for r, text in enumerate(texts):
            up, rev = [t.strip() for t in text.split('|')]
            result.append((s, r, RANKS[r] + ' of ' + suit, up, rev, shape))
    for r, (name, text) in enumerate(TRUMPS):
        up, rev = [t.strip() for t in text.split('|')]
        result.append((4, r, name, up, rev, 'triangle'))
    return result


def cap(text):
    return text[0].upper() + text[1:] + '.'


def suit_open(s):
    if s < 4:
        return '  <suit id="%d" name="%s" name_of="of %s">\n' % (s, SUITS[s][0], SUITS[s][0])
    return '  <suit id="4" name="Major Arcana" name_of="">\n'


def classic_xml():
    # HTML format; every value sits in a v attribute. Sibling elements are kept on their own lines:
    # the parser needs whitespace after each item, attr and value element.
    x = '<?xml version="1.0" encoding="utf-8"?>\n<deck id="1" name="Classic Tarot">\n'
    x += '  <info>A plain 78-card deck: 22 major arcana and four suits of 14 cards.</info>\n'
    x += '  <low_card_names>\n' + ''.join('    <item v="%s"/>\n' % r for r in RANKS) + '  </low_card_names>\n'
    x += '  <attr name="keywords" title="Keywords" type="info" mail="true"/>\n'
    x += '  <attr name="upright" title="Upright" type="normal" mail="true"/>\n'
    x += '  <attr name="reversed" type="reversed" mail="true"/>\n'
    suit = -1
    for i, (s, r, name, up, rev, _) in enumerate(cards()):
        if s != suit:
            if suit >= 0:
                x += '  </suit>\n'
            x += suit_open(s)
            x += '    <keywords v=%s/>\n' % quoteattr(cap(SUIT_KEYWORDS[s]))
            suit = s
        x += '    <card id="%d" name=%s>\n' % (i, quoteattr(name))
        x += '      <upright v=%s/>\n' % quoteattr(cap(up))
        x += '      <reversed v=%s/>\n' % quoteattr(cap(rev))
        x += '    </card>\n'
    return x + '  </suit>\n</deck>\n'


def study_xml():
    # Text format; a card's meaning is element text, split at "Reversed:" into the next attribute.
    x = '<?xml version="1.0" encoding="utf-8"?>\n<deck id="2" name="Study Tarot" format="text" print_card_name="true">\n'
    x += '  <info>The same 78 cards with study questions.\nCard names are printed on the images.</info>\n'
    x += '  <low_card_names>\n' + ''.join('    <item v="%s"/>\n' % r for r in RANKS) + '  </low_card_names>\n'
    x += '  <dict name="elements">\n'
    for key in ['fire', 'water', 'air', 'earth', 'spirit']:
        x += '    <item key="%s" v="%s"/>\n' % (key, key.capitalize())
    x += '  </dict>\n'
    x += '  <attr name="element" title="Element" type="info" dict="elements"/>\n'
    x += '  <attr name="meaning" title="Meaning" type="normal" multi="true" mail="true"/>\n'
    x += '  <attr name="reversed_meaning" type="reversed" part_key="Reversed:" mail="true"/>\n'
    x += '  <attr type="separator"/>\n'
    x += '  <attr name="study" title="Study" type="header"/>\n'
    x += '  <attr name="question" title="Question" type="block"/>\n'
    suit = -1
    for i, (s, r, name, up, rev, _) in enumerate(cards()):
        if s != suit:
            if suit >= 0:
                x += '  </suit>\n'
            x += suit_open(s)
            x += '    <element v="%s"/>\n' % (SUITS[s][1] if s < 4 else 'spirit')
            x += '    <question v=%s/>\n' % quoteattr(QUESTIONS[s])
            suit = s
        x += '    <card id="%d" name=%s>\n' % (i, quoteattr(name))
        x += '      <meaning>%s\n\nReversed: %s</meaning>\n' % (escape(cap(up)), escape(cap(rev)))
        x += '    </card>\n'
    return x + '  </suit>\n</deck>\n'


DECKS = [  # fname, xml, suit colours (wands, cups, swords, pentacles, trumps), shape colour, back
    ('classic', classic_xml, [(200, 60, 40), (40, 90, 200), (150, 150, 160), (40, 150, 60), (130, 60, 170)],
     (255, 255, 255), ((30, 30, 90), (220, 200, 90))),
    ('study', study_xml, [(240, 140, 60), (60, 180, 220), (90, 90, 100), (120, 170, 40), (200, 60, 140)],
     (20, 20, 20), ((90, 30, 30), (240, 240, 240))),
]


def card_picture(w, h, deck, card):
    _, colours, fg = deck[0], deck[2], deck[3]
    s, r, _, _, _, shape = card
    count = 22 if s == 4 else 14
    return picture(w, h, colours[s], fg, shape, 0.3 + 0.4 * r / (count - 1))


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def make_zip(path, entries):
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_STORED) as z:
        for name, data in entries:
            info = zipfile.ZipInfo(name, date_time=(2024, 1, 1, 0, 0, 0))
            info.external_attr = 0o644 << 16
            z.writestr(info, data)


def main():
    all_cards = cards()
    listing = []
    for deck in DECKS:
        fname, xml, _, _, (back, back_fg) = deck
        entries = []
        thumbs = []
        for i, card in enumerate(all_cards):
            entries.append(('img/%02d.jpg' % i, card_picture(CARD_W, CARD_H, deck, card)))
            thumbs.append(('thumb/%02d.jpg' % i, card_picture(THUMB_W, THUMB_H, deck, card)))
        entries.append(('img/bk.jpg', picture(CARD_W, CARD_H, back, back_fg, 'diamond', 0.5, 0.3)))
        thumbs.append(('thumb/bk.jpg', picture(THUMB_W, THUMB_H, back, back_fg, 'diamond', 0.5, 0.3)))
        zip_path = os.path.join(HERE, fname + '.zip')
        make_zip(zip_path, entries + thumbs)
        data = open(zip_path, 'rb').read()
        listing.append({'fname': fname, 'urls': [BASE_URL + fname + '.zip'],
                        'aprox_size': '%d KB' % ((len(data) + 1023) // 1024),
                        'md5': hashlib.md5(data).hexdigest()})
        write(os.path.join(ASSETS, fname, 'deck.xml'), xml().encode('utf-8'))
        # preview: cards 13, 39 and 65 side by side with 1px gaps, as ImportTask makes for imports
        picks = [all_cards[13], all_cards[39], all_cards[65]]
        pw = THUMB_W * 3 + 2

        def preview(x, y, picks=picks, deck=deck):
            n, cx = divmod(x, THUMB_W + 1)
            if cx == THUMB_W:
                return (0, 0, 0)
            s, r, _, _, _, shape = picks[n]
            count = 22 if s == 4 else 14
            hit = inside(shape, (cx + 0.5) / THUMB_W, (y + 0.5) / THUMB_H, 0.3 + 0.4 * r / (count - 1), 0.22)
            return deck[3] if hit else deck[2][s]
        write(os.path.join(ASSETS, fname, 'preview.jpg'), jpeg(pw, THUMB_H, preview))
    write(os.path.join(ASSETS, 'default_bk.jpg'), picture(CARD_W, CARD_H, (90, 90, 90), (200, 200, 200), 'circle', 0.5, 0.3))
    write(os.path.join(ASSETS, 'default_bk_thumb.jpg'),
          picture(THUMB_W, THUMB_H, (90, 90, 90), (200, 200, 200), 'circle', 0.5, 0.3))
    write(os.path.join(ASSETS, 'decks.json'), (json.dumps({'decks': listing}, indent=2) + '\n').encode('utf-8'))


if __name__ == '__main__':
    main()
