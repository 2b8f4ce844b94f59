#!/usr/bin/env python3
"""Turns model.json into model.mdp, the BSON model file the runtime reads (ModelLoader).

model.json holds the project as one tree of elements; every element is a JSON object with
"$Type" (a key of com.dravivo.model.ModelClassMap), "$ID" (a UUID string) and its properties
under their @ModelProperty names. Values are written as:
  - a string that is a whole UUID: 16-byte binary in UUIDUtil's byte order (pointers, $ID);
  - {"$Date": "2026-01-01T00:00:00Z"}: BSON date;
  - an integer: BSON int64; true/false: BSON boolean; null: BSON null;
  - an object: an embedded element; a list: a BSON array.
A text ("Texts$Text") may hold "Translations": {language code: text}. They go into the resource
bundle "translations" beside the model file, keyed by the text's $ID (the I18N processor looks the
texts up there): translations.properties holds the project's default language (its
DefaultLanguageCode), translations_<code>.properties each other language. The model file holds the
text without them.

The file is a sequence of BSON documents. The first is the project structure: the project and
its modules in full, but each unit (a module's domain model, a module document, a project
document) only as a stub with $ID, $Type and Name. Each unit then follows as its own document
with the same $ID and its remaining properties.

Usage: build_model.py [model.json [model.mdp]] (defaults: the files beside this script).
"""
import datetime
import json
import os
import re
import struct
import sys
import uuid

UUID_RE = re.compile(r"^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")


def cstring(s):
    b = s.encode("utf-8")
    if b"\x00" in b:
        raise ValueError("key with NUL: %r" % s)
    return b + b"\x00"


def element(key, value):
    k = cstring(key)
    if isinstance(value, bool):
        return b"\x08" + k + (b"\x01" if value else b"\x00")
    if isinstance(value, int):
        return b"\x12" + k + struct.pack("<q", value)
    if isinstance(value, float):
        return b"\x01" + k + struct.pack("<d", value)
    if value is None:
        return b"\x0a" + k
    if isinstance(value, str):
        if UUID_RE.match(value):
            # UUIDUtil reads the first three groups with their bytes reversed: uuid's bytes_le
            data = uuid.UUID(value).bytes_le
            return b"\x05" + k + struct.pack("<i", len(data)) + b"\x00" + data
        data = value.encode("utf-8") + b"\x00"
        return b"\x02" + k + struct.pack("<i", len(data)) + data
    if isinstance(value, list):
        return b"\x04" + k + document([(str(i), v) for i, v in enumerate(value)])
    if isinstance(value, dict):
        if list(value.keys()) == ["$Date"]:
            d = datetime.datetime.strptime(value["$Date"], "%Y-%m-%dT%H:%M:%SZ").replace(tzinfo=datetime.timezone.utc)
            return b"\x09" + k + struct.pack("<q", int(d.timestamp() * 1000))
        return b"\x03" + k + document(list(value.items()))
    raise TypeError("cannot write %r for %s" % (value, key))


def document(items):
    body = b"".join(element(k, v) for k, v in items)
    return struct.pack("<i", len(body) + 5) + body + b"\x00"


def stub(unit):
    """The unit as it stands in the structure document."""
    s = {"$ID": unit["$ID"], "$Type": unit["$Type"]}
    if "Name" in unit:
        s["Name"] = unit["Name"]
    return s


def contents(unit):
    """The unit's own document: what the stub left out."""
    return {k: v for k, v in unit.items() if k not in ("Name",)}


def split(project):
    units = []
    structure = {}
    for key, value in project.items():
        if key == "Modules":
            modules = []
            for module in value:
                m = {}
                for mkey, mvalue in module.items():
                    if mkey == "DomainModel":
                        units.append(mvalue)
                        m[mkey] = stub(mvalue)
                    elif mkey == "Documents":
                        units.extend(mvalue)
                        m[mkey] = [stub(d) for d in mvalue]
                    else:
                        m[mkey] = mvalue
                modules.append(m)
            structure[key] = modules
        elif key == "ProjectDocuments":
            units.extend(value)
            structure[key] = [stub(d) for d in value]
        else:
            structure[key] = value
    return structure, units


def take_translations(value, bundles, found):
    """Removes the texts' translations from the tree into bundles: {language code: {text $ID: text}}."""
    if isinstance(value, dict):
        if value.get("$Type") == "Texts$Text" and "Translations" in value:
            for code, text in value.pop("Translations").items():
                bundles.setdefault(code, {})[value["$ID"]] = text
        if "DefaultLanguageCode" in value:
            found["default"] = value["DefaultLanguageCode"]
        for v in value.values():
            take_translations(v, bundles, found)
    elif isinstance(value, list):
        for v in value:
            take_translations(v, bundles, found)


def write_translations(folder, bundles, default):
    for code, texts in bundles.items():
        name = "translations%s.properties" % ("" if code == default else "_" + code)
        with open(os.path.join(folder, name), "w", encoding="utf-8") as out:
            out.write("# Made from model.json by build_model.py: the %s texts of the model, by their $ID.\n" % code)
            for key, text in texts.items():
                out.write("%s=%s\n" % (key, text.replace("\\", "\\\\").replace("\n", "\\n")))


def main(argv):
    here = os.path.dirname(os.path.abspath(__file__))
    source = argv[1] if len(argv) > 1 else os.path.join(here, "model.json")
    target = argv[2] if len(argv) > 2 else os.path.join(here, "model.mdp")
    with open(source, encoding="utf-8") as f:
        project = json.load(f)
    bundles, found = {}, {}
    take_translations(project, bundles, found)
    write_translations(os.path.dirname(os.path.abspath(target)), bundles, found.get("default"))
    structure, units = split(project)
    with open(target, "wb") as out:
        out.write(document(list(structure.items())))
        for unit in units:
            out.write(document(list(contents(unit).items())))
    print("wrote %s: structure and %d units; translations in %d languages" % (target, len(units), len(bundles)))


if __name__ == "__main__":
    main(sys.argv)
