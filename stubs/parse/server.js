// Stand-in for the app's hosted Parse backend: the real parse-server from npm, on this machine's
// PostgreSQL, with files kept on disk. The app id and client key are the ones SamaraApplication
// passes; the app reaches it through the manifest's com.parse.SERVER_URL.
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);

ParseServer.startApp({
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: process.env.PARSE_MASTER_KEY || 'stand-in-master-key',
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://parse:parse@localhost:5432/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'files' }),
  serverURL: `http://localhost:${port}/parse`,
  mountPath: '/parse',
  // Cloud code reaches the server over HTTP; its direct in-process route fails in this version.
  directAccess: false,
  port,
}).then(() => console.log(`Parse stand-in on http://localhost:${port}/parse`));
