// Seeds the Parse stand-in: stores the app's Plans.json and SubNames.json as ConfigFiles rows
// (name, file), and creates the classes clients write to, since clients may not create classes.
// The files are uploaded on every start, so each row points at a file this server holds.
const fs = require('fs');
const path = require('path');
const Parse = require('parse/node');

const port = Number(process.env.PARSE_PORT || 1337);
Parse.initialize('YOUR_PARSE_APPLICATION_ID', undefined,
  process.env.PARSE_MASTER_KEY || 'stand-in-master-key');
Parse.serverURL = `http://localhost:${port}/parse`;
const assets = path.join(__dirname, '..', '..', 'src', 'main', 'assets');

async function ensureClass(name, fields) {
  const schema = new Parse.Schema(name);
  try {
    await schema.get();
  } catch (e) {
    fields.forEach((field) => schema.addString(field));
    await schema.save();
  }
}

async function main() {
  await ensureClass('TestObject', ['foo']);
  await ensureClass('SubmittedSubNames', ['name']);
  for (const name of ['Plans.json', 'SubNames.json']) {
    const data = fs.readFileSync(path.join(assets, name)).toString('base64');
    const file = await new Parse.File(name, { base64: data }, 'application/json').save({ useMasterKey: true });
    const row = (await new Parse.Query('ConfigFiles').equalTo('name', name)
      .first({ useMasterKey: true })) || new Parse.Object('ConfigFiles');
    row.set('name', name);
    row.set('file', file);
    await row.save(null, { useMasterKey: true });
    console.log(`seeded ${name}`);
  }
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
