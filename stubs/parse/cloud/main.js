// Cloud code of the Parse stand-in: the app submits subscription names it does not know, and each
// name is recorded once.
Parse.Cloud.define('submitSubName', async (request) => {
  const name = String(request.params.name || '').trim();
  if (!name) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'name is required');
  }
  const known = await new Parse.Query('SubmittedSubNames')
    .equalTo('name', name)
    .first({ useMasterKey: true });
  if (known) {
    return 'known';
  }
  const row = new Parse.Object('SubmittedSubNames');
  row.set('name', name);
  await row.save(null, { useMasterKey: true });
  return 'recorded';
});
