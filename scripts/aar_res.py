#!/usr/bin/env python3
"""Rewrites one AAR's res folder in place so that aapt 1 reads it (see scripts/resources.sh)."""
import os, re, shutil, sys

res = sys.argv[1]
for folder in os.listdir(res):
    path = os.path.join(res, folder)
    version = re.search(r'-v(\d+)', folder)
    if version and int(version.group(1)) >= 30:
        shutil.rmtree(path)
        continue
    for name in os.listdir(path):
        if not name.endswith('.xml'):
            continue
        file = os.path.join(path, name)
        with open(file, encoding='utf-8') as f:
            text = f.read()
        new = text
        if folder.startswith('values'):
            new = re.sub(r'<id name=', '<item type="id" name=', new)
            new = re.sub(r'<item type="id" name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            new = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r'\1', new)
            new = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r'<attr \1', new)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(file, 'w', encoding='utf-8') as f:
                f.write(new)
